/*
 * Lets the user set a PDF page header made of free text and an optional logo image, and previews
 * both on one screen. The header text lives in the field headerText in an encoded form, with
 * commas stored as *! and newlines as #!. onCreate loads that text from the UserDB preferences,
 * the edit dialog changes it in memory, and it is written back only when the back key or the
 * toolbar home button is used. The logo is handled differently: picking an image from the popup
 * menu starts a gallery chooser, and onActivityResult decodes, resizes and, on Samsung devices,
 * rotates it, then writes it straight to Logo.png in the app's external files folder. onCreate and
 * the popup menu both look at whether that file exists to decide what to show, and the launching
 * Intent must carry a float "scale" extra that sizes all padding and views.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsPDFHeader extends AppCompatActivity {

    /**
     * Opened in onCreate on the "UserDB" file; the single editor is reused by both save paths,
     * onBackPressed and the home button.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = MODE_PRIVATE;

    public TextView headerTextView;
    public ImageView logoView;
    /**
     * Density multiplier read from the launching Intent; sizes here are unit values times it, so
     * with scale 2.0 the 100-unit header box is 200 px high.
     */
    public float scale;
    /**
     * Held in the stored, encoded form (commas as *!, newlines as #!), not as the text the user
     * sees.
     */
    public String headerText="";
    /**
     * Set to 5*scale in onCreate before any view or dialog reads it.
     */
    public int padding;

    /**
     * Matched in onActivityResult so that only results from the logo chooser are handled.
     */
    public final int pickRequestCode = 2;


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示编辑页眉文本的对话框
     * 
     * 功能说明：
     * - 创建一个自定义对话框，用于编辑PDF页眉文本
     * - 提供多行文本输入界面，支持换行
     * - 处理文本中的特殊字符替换（逗号→*!，换行→#!）
     * - 自动管理软键盘的显示和隐藏
     * 
     * 使用场景：
     * - 用户点击页眉文本框时调用
     * - 允许用户自定义PDF文档的页眉内容
     * 
     * 对话框结构：
     * - TextInputLayout：提供Material Design风格的输入框
     * - TextInputEditText：实际的文本输入控件
     * - 确定/取消按钮：处理用户操作
     */
    public void showHeaderEditDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(padding, padding*2, padding, padding);

        TextInputLayout til = new TextInputLayout(this);
        til.setHint(getString(R.string.textboxHint));
        til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        TextInputEditText edt = new TextInputEditText(this);

        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edt.setTextSize(16);
        edt.setSingleLine(false);
        edt.setMaxLines(6);

        // Decodes the stored form for editing, e.g. "Room 5*! Grade 2#!Fall" shows as "Room 5,
        // Grade 2" on one line and "Fall" on the next.
        edt.setText(headerText.replace("*!", ",").replace("#!", "\n"));

        til.addView(edt);
        // Autofill is turned off for this field, so the system offers no saved entries here.
        edt.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        ll.addView(til);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open before the dialog appears; each button below hides it again
        // through edt's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        dialog.setTitle( getString(R.string.textboxTitle) );
        dialog.setView(ll);

        dialog.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Re-encodes the typed text, so "Room 5, Grade 2" plus a new line and "Fall"
                // becomes "Room 5*! Grade 2#!Fall"; nothing reaches the preferences until the user
                // leaves the screen.
                headerText = edt.getText().toString().replace(",","*!").replace("\n","#!");
                // The preview shows the plain typed text, not the encoded form.
                headerTextView.setText(edt.getText().toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
            }
        });

        dialog.setNegativeButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
            }
        });

        dialog.show();
        // Focus is requested after show() so the cursor lands in the field of the visible dialog.
        edt.requestFocus();

    }

    /**
     * 将图片URI转换为真实文件路径
     * 
     * @param contentUri 图片的内容URI
     * @return 图片的真实文件路径
     * 
     * 功能说明：
     * - 将Android的内容URI转换为文件系统路径
     * - 通过ContentResolver查询"_data"列获取图片的存储位置
     * 
     * 使用场景：
     * - 需要读取图片EXIF信息时
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks the content resolver for the single DATA column of the picked image; the code needs
        // the query to return at least one row.
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Reads the first row only, which is the row for the given URI.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * 处理从相册选择图片的结果
     * 
     * @param requestCode 请求代码，用于区分不同的请求类型
     * @param resultCode 结果代码
     * @param data 包含图片URI的Intent对象
     * 
     * 功能说明：
     * - 处理用户从相册选择的图片
     * - 将图片缩放到500像素高度
     * - 将图片保存到应用外部文件目录（Logo.png）
     * - 处理三星设备的方向问题（旋转90°、270°、180°）
     * - 更新预览图片显示
     * 
     * 图片处理流程：
     * 1. 使用decodeScaledBitmap缩放解码图片
     * 2. 将图片保存为PNG格式到应用外部文件目录
     * 3. 检查设备厂商，如果是三星设备则读取EXIF信息
     * 4. 根据EXIF方向信息旋转图片
     * 5. 重新保存旋转后的图片
     * 6. 创建缩略图并显示在预览区域
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through and change nothing.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK){
            try {

                final Uri imageUri = data.getData();
                String uriPath=imageUri.toString();
                Bitmap bmp;
                if (uriPath.startsWith("content://com.google.android.apps.photos.content")) {
                    bmp = decodeScaledBitmap( Uri.parse(uriPath) );
                } else {
                    bmp = decodeScaledBitmap(imageUri);
                }

                // Rescales to exactly 500 px high while keeping the aspect ratio, e.g. a 500x375
                // decode becomes 500*500/375 = 666 px wide by 500 px high.
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 500 / bmp.getHeight(), 500, true);

                //save the bitmap to a png
                File file = new File(getExternalFilesDir(null) + "/" + "Logo.png");
                OutputStream stream = null;
                try {
                    stream = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 has no effect on this write.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    stream.flush();
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //fix orientation for Samsung devices
                if (Build.MANUFACTURER.equals("samsung")) {

                    // The orientation tag is read from the picked source file, found through
                    // getRealPathFromUri, not from the re-encoded copy.
                    ExifInterface ei = new ExifInterface(getRealPathFromUri(imageUri));

                    // Reloads the saved 500-px copy so that the rotation works on the resized
                    // image, not the full decode.
                    Bitmap rotatedBmp = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/" + "Logo.png").getBitmap();

                    // EXIF orientation codes 6, 8 and 3 map to rotations of 90, 270 and 180
                    // degrees; any other value leaves the image as it is.
                    if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6"))
                        rotatedBmp = rotateBitmap(rotatedBmp, 90);
                    else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8"))
                        rotatedBmp = rotateBitmap(rotatedBmp, 270);
                    else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3"))
                        rotatedBmp = rotateBitmap(rotatedBmp, 180);

                    //overwrite the saved file with the rotated bitmap
                    try {
                        stream = new FileOutputStream(file);
                        rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.flush();
                        stream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //retrieve the resized bitmap to set thumbnail preview
                BitmapDrawable bmd = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/" + "Logo.png");

                int thumbHeight = (int) (100 * scale);
                // Width follows the file's aspect ratio, e.g. with scale 2.0 a 666x500 logo gives
                // a height of 200 and a width of 666*200/500 = 266.
                int thumbWidth = bmd.getBitmap().getWidth() * thumbHeight / bmd.getBitmap().getHeight();

                // Because the target box already has the image's aspect ratio, the centre crop
                // done by extractThumbnail removes almost nothing.
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bmd.getBitmap(), thumbWidth, thumbHeight);

                logoView.setImageBitmap(thumb);

            } catch (Exception e) {
                // Any failure in the block above is shown as a toast with the exception text, and
                // the preview keeps its previous image.
                showToast(e.toString());
            }


        }

    }

    /**
     * 按采样比例解码图片，避免内存溢出
     * @param uri 图片URI
     * @return 缩放后的位图
     * @throws FileNotFoundException 当文件不存在时抛出异常
     */
    private Bitmap decodeScaledBitmap(Uri uri) throws FileNotFoundException {
        // 设置目标尺寸为300像素，避免内存溢出
        final int REQUIRED_SIZE=300;
        
        // 第一步：只解码图片边界，获取原始尺寸
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With this flag set, decodeStream only fills outWidth and outHeight and loads no pixels.
        o.inJustDecodeBounds = true;  // 只获取图片信息，不加载像素数据
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 获取原始图片尺寸
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // Sample size is a power of two; it doubles while both halved sides stay at or above 300.
        // For example, 4000x3000 goes to 2000x1500, then 1000x750, then 500x375, and stops with
        // scale 8 because 375/2 is below 300.
        int scale = 1;

        // 计算合适的缩放比例
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // 第二步：使用计算出的缩放比例重新解码图片
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The stream is opened a second time because the first one was consumed by the bounds
        // pass.
        o2.inSampleSize = scale;  // 设置缩放比例
        Bitmap decoded = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, o2);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null if the second decode fails or hits an IOException.
        return decoded;
    }


    /**
     * 旋转位图图片
     * @param bitmap 要旋转的位图
     * @param degree 旋转角度（90°、180°、270°）
     * @return 旋转后的位图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree){
        // For 90 and 270 degrees the result has width and height swapped, e.g. a 666x500 input
        // becomes 500x666.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        // Passing true turns on bilinear filtering while the pixels are resampled into the new
        // bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * 保存设置并关闭页面
     * 
     * 功能说明：
     * - 重写系统的返回键处理方法
     * - 保存用户编辑的页眉文本到SharedPreferences
     * 
     * 保存的数据：
     * - pdfHeaderText：更新后的页眉文本内容
     * 
     * 后续处理：
     * - 提交保存操作
     * - 关闭当前Activity
     */
    @Override
    public void onBackPressed() {
        prefsEditor.putString("pdfHeaderText", headerText);
        // commit writes synchronously, so the text is stored before finish() closes the screen.
        prefsEditor.commit();
        finish();
    }

    /**
     * 初始化活动界面
     * 
     * @param savedInstanceState 保存的实例状态
     * 
     * 功能说明：
     * - 恢复用户之前保存的页眉文本设置
     * - 从Intent中读取缩放因子，用于适配不同分辨率
     * - 构建完整的页眉设置界面
     * 
     * 恢复的数据：
     * - pdfHeaderText：用户之前设置的页眉文本
     * - scale：由调用方传入的缩放因子
     * 
     * 界面构建：
     * - 工具栏
     * - 说明文字
     * - 文本预览：可点击编辑的页眉文本框
     * - 操作按钮：Logo的更多功能按钮
     * - Logo预览：用户上传的Logo图片显示区域
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preferences file and key that onBackPressed and onOptionsItemSelected write to.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor=prefs.edit();

        // If the extra is missing, getFloat returns 0, and every size derived from scale,
        // including padding, becomes 0.
        scale=getIntent().getExtras().getFloat("scale");

        // An empty default leaves the header box blank on first use.
        headerText = prefs.getString("pdfHeaderText", "");

        padding=(int) (5*scale);


        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        layout.setClipToPadding(false);


        Toolbar toolbar = new Toolbar(this);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's top margin follows the status bar height through applyStatusBarInset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, SettingsPDFHeader::applyStatusBarInset);

        //add the toolbar to the layout
        layout.addView(toolbar);

        //set dark icons/text of statusbar in light mode
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        //set status bar color
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBackground));

        //add the instructions text
        TextView text1= new TextView(this);
        text1.setGravity(Gravity.CENTER_HORIZONTAL);
        text1.setText( getString(R.string.pdfInstructions) );
        text1.setTextSize(16);
        text1.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        text1.setPadding(padding*2, padding, padding*2, padding*2);
        layout.addView(text1);

        //define the scale to adjust units to match pixel density
        final float scale = this.scale;

        //header text linear layout
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(padding*2, padding, padding*2, padding);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        //set header text view
        headerTextView= new TextView(this);
        // Same decoding as in the edit dialog, turning the stored markers back into commas and
        // line breaks.
        headerTextView.setText(headerText.replace("*!",",").replace("#!","\n"));
        headerTextView.setHeight( (int) (100*scale) );
        // The header preview is a fixed 250x100-unit box, scaled by the density factor.
        headerTextView.setWidth( (int) (250*scale) );
        headerTextView.setPadding(padding,padding,padding,padding);

        headerTextView.setTextColor(ContextCompat.getColor(this, R.color.colorTextSettings));
        headerTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundHeader));

        // Tapping the preview is the only way to open the edit dialog.
        headerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeaderEditDialog();
            }
        });

        ll.addView(headerTextView);//text header
        layout.addView(ll);

        //Set the logo text view/ "three dots" menu
        LinearLayout logoLayout=new LinearLayout(this);
        logoLayout.setPadding(padding*2, padding, padding*2, padding);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView logoTextView = new TextView(this);
        logoTextView.setText( getString(R.string.pdfLogoTitle) );
        logoTextView.setTextSize(16);
        logoTextView.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        logoTextView.setPadding(padding*2, padding, padding*2, padding*2);

        final ImageView iconView = new ImageView(this);
        iconView.setImageResource(R.drawable.ic_more_vert_black_18dp);
        iconView.setPadding(padding, padding, padding, padding);
        // MULTIPLY tints the dark overflow icon with the light icon colour.
        iconView.setColorFilter(ContextCompat.getColor(this, R.color.colorIconsLight), PorterDuff.Mode.MULTIPLY);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(iconView);
            }
        });

        //set the layout for the logo imageview
        LinearLayout.LayoutParams imgViewLayout = new LinearLayout.LayoutParams(
                (int) (300*scale), (int) (100*scale));
        logoView = new ImageView(this);
        logoView.setLayoutParams(imgViewLayout);

        //check if the logo png exists in the external files folder //if yes, use BitmapDrawable to access the png
        File logo = new File(getExternalFilesDir(null) + "/Logo.png");

        // Without a saved file, the logo view stays empty.
        if( logo.exists() ) {

            BitmapDrawable bmd = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/" + "Logo.png");

            int thumbHeight = (int) (100 * scale);
            // Same thumbnail sizing as in onActivityResult, so a freshly picked logo and a
            // reopened screen look the same.
            int thumbWidth = bmd.getBitmap().getWidth() * thumbHeight / bmd.getBitmap().getHeight();

            Bitmap thumb = ThumbnailUtils.extractThumbnail(bmd.getBitmap(), thumbWidth, thumbHeight);

            logoView.setImageBitmap(thumb);
        }


        logoLayout.addView(logoTextView);
        logoLayout.addView(iconView);

        layout.addView(logoLayout);
        layout.addView(logoView);

        // The whole screen is built in code as one vertical layout; no XML layout is used.
        setContentView(layout);
    }

    /**
     * 创建选项菜单
     * 
     * @param menu 菜单对象
     * @return 是否成功创建菜单
     * 
     * 功能说明：
     * - 加载页眉设置界面的选项菜单布局
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_pdf_header, menu);
        return true;
    }

    /**
     * 处理选项菜单项点击事件
     * 
     * @param item 被点击的菜单项
     * @return 是否成功处理点击事件
     * 
     * 功能说明：
     * - 处理工具栏菜单项的点击事件
     * - Home按钮：保存页眉文本设置并关闭页面
     * 
     * 保存的数据：
     * - pdfHeaderText：更新后的页眉文本内容
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button saves exactly as onBackPressed does.
        if (id == android.R.id.home){
            prefsEditor.putString("pdfHeaderText", headerText);
            prefsEditor.commit();
            finish();
        }

        // The result of the superclass handler is returned even after the screen is finishing.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 显示更多操作菜单
     * 
     * @param view 触发菜单显示的视图组件
     * 
     * 功能说明：
     * - 创建弹出式菜单，提供Logo相关操作选项
     * - 根据用户是否已设置Logo动态调整菜单内容
     * - 支持选择新Logo和移除已设置的Logo
     * 
     * 菜单选项：
     * 1. 选择Logo：打开相册选择新的Logo图片
     * 2. 移除Logo：删除已设置的Logo文件（仅在存在时显示）
     */
    public void showMoreMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(this, view);

        Menu popUpMenu = popupMenu.getMenu();
        // Item ids 0 and 1 are what the click listener below tests.
        popUpMenu.add(0, 0, 0, getString(R.string.menuPdfLogoSelect));

        final File logo = new File(getExternalFilesDir(null) + "/Logo.png");
        // Remove is offered only when the file exists when the menu is built.
        if( logo.exists() ) {
            popUpMenu.add(0, 1, 0, getString(R.string.menuPdfLogoRemove));
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                if( item.getItemId() == 0 ) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                    try {
                        // ACTION_PICK on MediaStore images is wrapped in a chooser; any exception
                        // on launch is ignored, so nothing happens.
                        startActivityForResult( Intent.createChooser( intent, getString(R.string.selectPictureHeader) ), pickRequestCode);
                    } catch (Exception e) {
                    }
                }
                if( item.getItemId() == 1 ) {
                    // Existence is checked again at click time, before the delete.
                    if( logo.exists() ) {
                        logo.delete();
                        // Clearing the preview is enough, because onCreate and this menu read the
                        // file's existence each time.
                        logoView.setImageBitmap(null);
                    }
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * 根据状态栏内嵌调整视图
     * 
     * @param view 目标视图
     * @param insets 窗口插入信息
     * @return 处理后的窗口插入信息
     * 
     * 功能说明：
     * - 根据内嵌信息调整视图的顶部边距
     * - 确保内容不会被状态栏遮挡
     */
    private static WindowInsetsCompat applyStatusBarInset(View view, WindowInsetsCompat insets) {
        // Uses the combined status and navigation bar insets; only the top value is applied.
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", ""+systemBarsInsets.top);
        Log.e("TAP4", ""+insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        // Works because the toolbar sits in a LinearLayout, whose layout params extend
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = systemBarsInsets.top;
        view.setLayoutParams(mlp);
        // CONSUMED stops these insets from being passed on to the toolbar's children.
        return WindowInsetsCompat.CONSUMED;
    }

}
