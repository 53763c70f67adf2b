/*
 * Shows the current class's students from termList as a scrolling grid of circular photo tiles
 * with name captions, and can export the same roster as a PDF. onCreate sizes the tiles from the
 * screen width and builds one cell, caption, name view and note view per student. onStart then
 * calls arrangeGrid to place those views into rows and refreshPhotoViews to fill in text and
 * images, so the views must already exist when they run. Tapping a tile opens EditStudent for that
 * student, found from the tile's tag. The export runs buildHtmlTable, an offscreen WebView,
 * PdfExporter, then a view intent for the saved file; both the grid and the export read photos
 * from Photos/<id>.jpg under the app's external files directory.
 */
package com.apps.ips.teacheraidepro4;

import static com.apps.ips.teacheraidepro4.GlobalVar.classList;
import static com.apps.ips.teacheraidepro4.GlobalVar.currentClass;
import static com.apps.ips.teacheraidepro4.GlobalVar.termList;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;
import base.BaseActivity;

/**
 * The whole view tree is built in code and handed to setContentView at the end of onCreate, so no
 * layout resource is involved.
 */
public class StudentPhotos extends BaseActivity {

    //This screen displays a grid of student photos if they exist.
    //A maximum of 200 students is allowed.
    //The menu gives access to the name quiz, the PDF export and help.

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public int privateMode = 0;

    public ScrollView sv;

    public LinearLayout gridLayout;
    /**
     * Indexed by row number in arrangeGrid but filled for every student index in onCreate, so
     * every row index arrangeGrid can reach (at most termList.size() / columns) already holds a
     * view.
     */
    public LinearLayout[] rowLayout = new LinearLayout[200];
    /**
     * One vertical cell per student, tagged with its index plus 100 so the tap listener can
     * recover which student was touched.
     */
    public LinearLayout[] cellLayout = new LinearLayout[200];
    /**
     * Caption container that stacks the name view and the note view beneath the photo inside each
     * cell.
     */
    public LinearLayout[] capLayout = new LinearLayout[200];

    //The most number of students allowed is 200. Change this number if required
    public int maxStudents = 200;

    /**
     * Photo view for each student, at the same index as the student in termList.
     */
    public ImageView[] iv = new ImageView[maxStudents];
    /**
     * Name line for each caption, filled with first and last name in refreshPhotoViews.
     */
    public TextView[] tv = new TextView[maxStudents];
    /**
     * Second caption line, filled from the student's studentId in refreshPhotoViews.
     */
    public TextView[] tvd = new TextView[maxStudents];

    /**
     * Recomputed on every refreshPhotoViews call, so it follows the current termList rather than
     * the state at creation.
     */
    public boolean hasNotes;

    public TextView titleTV;

    public boolean isPremium = false;
    public boolean isTrialUser = false;

    // Global application state
    public GlobalVar appState = GlobalVar.getInstance();

    /**
     * Display scale factor passed in by the caller; multiplies dp values into pixels (padding is 5
     * * scale) and divides the screen width back into dp.
     */
    public float scale;
    public String deviceType;

    public int lp;
    public int cellPadding;
    /**
     * Index into termList of the last tapped tile, set by the tap listener.
     */
    public int selectedIndex;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen width in dp; only used to pick the column count and tile size in onCreate.
     */
    public int screenWidthDp;
    /**
     * Square tile side in pixels, used for caption widths, photo thumbnails and the placeholder
     * bitmap.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Set to 2, 3, 4 or 6 in onCreate; arrangeGrid divides by it, so onCreate must run before
     * onStart calls arrangeGrid.
     */
    public int columns; //number of columns in the grid

    public Toolbar toolbar;
    public LinearLayout layout;

    /**
     * Transport and JSON factory shared with the Drive client built in onStart.
     */
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Created in onCreate with only the Drive app-data scope; its account name is filled in
     * onStart once a signed-in account with that permission is found.
     */
    public GoogleAccountCredential credential;
    public GoogleSignInAccount signedInAccount;

    // Google Drive service
    public Drive driveService;

    // Safe filename - for the saved PDF of Student Photos
    public String safeDesc;
    /**
     * Set by checkDocsInstalled just before the PDF is opened, so it reflects whether the package
     * is installed at that moment.
     */
    public boolean docsInstalled;
    public boolean docs_checked;

    /**
     * Pushes the toolbar below the status bar by setting its top margin to the system bar top
     * inset; with a 63 px inset the toolbar gets a 63 px top margin. Returning CONSUMED keeps the
     * insets from being applied again further down.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets windowInsetValues = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", "" + windowInsetValues.top);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams mlpToolbar = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlpToolbar.topMargin = windowInsetValues.top;
        view.setLayoutParams(mlpToolbar);

        // Return CONSUMED if you don't want want the window insets to keep passing down to descendant views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Tiles carry the tag index + 100, so a tag of 103 gives selectedIndex 3 and that student's id
     * is sent as sKey to EditStudent.
     */
    public View.OnClickListener tap = new View.OnClickListener() {
        public void onClick(View view) {
            // Get the student number selected from the tag
            selectedIndex = Integer.parseInt(view.getTag() + "") - 100;
            // Go to the Edit student activity
            Intent nextActivity = new Intent(StudentPhotos.this, EditStudent.class);
            //Place selected values in intent for the next activity
            nextActivity.putExtra("scale", scale);
            nextActivity.putExtra("deviceType", deviceType);
            nextActivity.putExtra("newStudent", false);
            nextActivity.putExtra("sKey", termList.get(selectedIndex).id);
            // Launched for a result with request code 1000; onStart refreshes the grid when this
            // screen comes back into view.
            startActivityForResult(nextActivity, 1000);
        }
    };

    public void showHelp() {
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which skips the
     * assignment and leaves docsInstalled false.
     */
    public void checkDocsInstalled() {
        docs_checked = false;
        docsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Builds an 8-column HTML table of photos and names. Full rows come first, then one partial
     * row for the remainder: 19 students give 2 full rows (indexes 0 to 15) and a last row holding
     * indexes 16, 17 and 18. An empty termList yields the heading and an empty table. Each photo
     * is rendered to a 70 by 70 circle and embedded inline, so the page needs no external files.
     */
    public String buildHtmlTable() {
        String html;
        //class description at top of export
        html = "<body style='margin:30;'>";
        // The class description is HTML-encoded so characters such as < or & in it cannot break
        // the markup.
        html += TextUtils.htmlEncode(classList.get(currentClass.selectedIndex).description) + " " + getString(2131887352) + " <BR><BR>";

        html += "<style>";
        html += ".imageContainer {\n" +
                "height: 100px;\n" +
                "width: 100px;\n" +
                "background-position: center center;\n" +
                "background-repeat: no-repeat;\n" +
                "overflow: hidden;" +"background-size: cover;\n" +
                "border-radius: 50px;\n" +  //instead of 50%
                "}\n" +
                "</style>";

        html += "<TABLE BORDER=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;\">";
        // Integer division counts only complete rows of 8; the leftover students are handled after
        // this loop.
        int rows = termList.size() / 8;
        for (int r = 0; r < rows; r++) {
            html += "<TR>";
            for (int c = 0; c < 8; c++) {
                html += "<TD align=\"center\"><FONT SIZE=2>";

                // Export photos are looked up as <id>.jpg under Photos, as in the grid. A student
                // with no such file gets a cell with only the name.
                File file = new File(getExternalFilesDir(null) + "/Photos/" + termList.get(r * 8 + c).id + ".jpg");
                // Without a photo file the cell holds only the encoded name.
                if (file.exists()) {
                    String path = getExternalFilesDir(null) + "/Photos/" + termList.get(r * 8 + c).id + ".jpg";

                    // A detached white FrameLayout hosts the circular photo, so the corners
                    // outside the circle come out white in the rendered image.
                    FrameLayout studentViewLayout = new FrameLayout(this);
                    studentViewLayout.setBackgroundColor(Color.WHITE);

                    //Create the imageview and size it
                    ImageView imageView = new ImageView(this);;

                    BitmapDrawable d = new BitmapDrawable(getResources(),path);
                    Bitmap bitmap = d.getBitmap();
                    // extractThumbnail scales and centre-crops the decoded photo to 70 by 70, so
                    // wide or tall photos are cropped rather than squashed.
                    bitmap = ThumbnailUtils.extractThumbnail(
                            bitmap, 70, 70);
                    RoundedBitmapDrawable imageViewRound = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    imageViewRound.setCircular(true);

                    imageView.setImageDrawable(imageViewRound);

                    studentViewLayout.addView(imageView);
                    // The layout is never attached to a window, so it is measured and laid out by
                    // hand to give the drawing cache a size to draw into.
                    studentViewLayout.measure(70, 70);

                    studentViewLayout.layout(0, 0,
                            studentViewLayout.getMeasuredWidth(),
                            studentViewLayout.getMeasuredHeight());

                    studentViewLayout.setDrawingCacheEnabled(true);

                    // The drawing cache holds the FrameLayout rendered as a bitmap, including the
                    // white background and the circular photo.
                    Bitmap cacheBitmap = studentViewLayout.getDrawingCache();

                    //embed the rounded photo as a base64 png
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    cacheBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageData = stream.toByteArray();
                    // The PNG bytes become a base64 data URI; exportPdf loads the HTML with a null
                    // base URL, so images must be inline like this.
                    String imageDataString = BaseEncoding.base64().encode(imageData);

                    html += "<img src=\"data:image/png;base64," + imageDataString + "\" ";
                    html += "width=\"70\" height=\"70\">" + "<br>";
                }

                // Names are HTML-encoded and shown as first name, a line break, then last name,
                // under the photo when there is one.
                html += "" + TextUtils.htmlEncode(termList.get(r * 8 + c).firstName)  + "<BR>" + TextUtils.htmlEncode(termList.get(r * 8 + c).lastName);
                html += "</TD>";
            }
            html += "</TR>";
        }

        // A partial row is added only when the count is not a multiple of 8.
        if (termList.size() % 8 > 0) {
            html += "<TR>";
            // Runs from the first index after the full rows up to the last student; with 19
            // students, c goes from 16 to 18.
            for (int c = rows * 8; c < (termList.size() % 8) + rows * 8; c++) {
                html += "<TD align=\"center\"><FONT SIZE=2>";
                // Same photo lookup and circular PNG rendering as in the full rows above.
                File file = new File(getExternalFilesDir(null) + "/Photos/" + termList.get(c).id + ".jpg");
                if (file.exists()) {
                    String path = getExternalFilesDir(null) + "/Photos/" + termList.get(c).id + ".jpg";
                    FrameLayout studentViewLayout = new FrameLayout(this);
                    studentViewLayout.setBackgroundColor(Color.WHITE);

                    //Create the imageview and size it
                    ImageView imageView = new ImageView(this);;

                    BitmapDrawable d = new BitmapDrawable(getResources(),path);
                    Bitmap bitmap = d.getBitmap();
                    bitmap = ThumbnailUtils.extractThumbnail(
                            bitmap, 70, 70);
                    RoundedBitmapDrawable imageViewRound = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    imageViewRound.setCircular(true);

                    imageView.setImageDrawable(imageViewRound);

                    studentViewLayout.addView(imageView);
                    studentViewLayout.measure(70, 70);

                    studentViewLayout.layout(0, 0,
                            studentViewLayout.getMeasuredWidth(),
                            studentViewLayout.getMeasuredHeight());

                    studentViewLayout.setDrawingCacheEnabled(true);

                    Bitmap cacheBitmap = studentViewLayout.getDrawingCache();

                    //embed the rounded photo as a base64 png
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    cacheBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageData = stream.toByteArray();
                    String imageDataString = BaseEncoding.base64().encode(imageData);

                    html += "<img src=\"data:image/png;base64," + imageDataString + "\" ";
                    html += "width=\"70\" height=\"70\">" + "<br>";
                }

                // Same encoded two-line name caption as in the full rows.
                html += "" + TextUtils.htmlEncode(termList.get(c).firstName)            + "<BR>" + TextUtils.htmlEncode(termList.get(c).lastName);

                html += "</TD>";
            }
            html += "</TR>";
        }
        html += "</TABLE>";

        return html;
    }

    /**
     * Fills each tile's caption and photo from termList. A placeholder bitmap the size of a tile
     * is drawn once and reused for every student who has no photo or whose photo fails to load.
     */
    public void refreshPhotoViews() {
        RoundedBitmapDrawable imageViewRound;
        RoundedBitmapDrawable imageViewRound_null;

        Drawable d = getDrawable(2131231105);

        // Placeholder canvas: filled with a background colour, then the drawable is drawn inset by
        // a tenth on each side; with tileWidth 200 its bounds are 20, 20, 180, 180.
        Bitmap bd = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bd);
        canvas.drawColor(ContextCompat.getColor(this, 2131099760));
        d.setBounds(tileWidth / 10, tileWidth / 10, tileWidth * 9 / 10, tileHeight * 9 / 10);
        d.draw(canvas);

        // hasNotes is set before the loop when any student has notes. Every caption then shows
        // the notes line, even when it is empty, so all captions line up.
        hasNotes = false;
        // First pass: one non-empty studentId anywhere turns on the second caption line for every
        // tile.
        for (int i = 0; i < termList.size(); i++) {
            if (!termList.get(i).studentId.equals("")) {
                hasNotes = true;
            }
        }

        // Relies on onCreate having created tv, tvd and iv for each index of termList.
        for (int i = 0; i < termList.size(); i++) {
            tv[i].setText(termList.get(i).firstName + " " + termList.get(i).lastName);

            if (hasNotes) {
                tvd[i].setText(termList.get(i).studentId);
                tvd[i].setVisibility(View.VISIBLE);
            } else {
                tvd[i].setText("");
                tvd[i].setVisibility(View.GONE);
            }

            // Photos are found only by the student id under Photos, with a .jpg extension.
            String path = getExternalFilesDir(null) + "/Photos/" + termList.get(i).id + ".jpg";
            File file = new File(path);
            if (file.exists()) {
                // Any exception while decoding, scaling or wrapping the photo falls back to the
                // circular placeholder, so one bad file does not stop the loop.
                try {
                    BitmapDrawable d1 = new BitmapDrawable(getResources(), path);
                    Bitmap bd1 = d1.getBitmap();
                    // Centre-crops the photo to tile size so the circular drawable fills the tile.
                    bd1 = ThumbnailUtils.extractThumbnail(
                            bd1, tileWidth, tileHeight);
                    imageViewRound = RoundedBitmapDrawableFactory.create(getResources(), bd1);
                    imageViewRound.setCircular(true);
                    iv[i].setImageDrawable(imageViewRound);
                } catch (Exception E) {
                    imageViewRound_null = RoundedBitmapDrawableFactory.create(getResources(), bd);
                    imageViewRound_null.setCircular(true);
                    iv[i].setImageDrawable(imageViewRound_null);
                }

            }else{
                // No photo file: the placeholder gets a corner radius of half the tile width,
                // which on a square tile rounds it into a circle.
                imageViewRound_null = RoundedBitmapDrawableFactory.create(getResources(), bd);
                imageViewRound_null.setCornerRadius(tileWidth / 2);
                iv[i].setImageDrawable(imageViewRound_null);
            }
        }


    }

    /**
     * Places the cells into rows of `columns` cells. It runs on every onStart, so it first
     * detaches all views from their parents, because a view that still has a parent cannot be
     * added to another one.
     */
    public void arrangeGrid() {
        gridLayout.removeAllViews();

        for (int r = 0; r < termList.size(); r++) {
            rowLayout[r].removeAllViews();
        }

        for (int i = 0; i < termList.size(); i++) {
            cellLayout[i].removeAllViews();
        }

        // Full rows: with 7 students and 3 columns, rows 0 and 1 hold indexes 0 to 5.
        for (int r = 0; r < termList.size() / columns; r++) {
            for (int i = 0; i < columns; i++) {
                cellLayout[r * columns + i].addView(iv[r * columns + i]);
                cellLayout[r * columns + i].addView(capLayout[r * columns + i]);

                rowLayout[r].addView(cellLayout[r * columns + i]);
            }
            gridLayout.addView(rowLayout[r]);
        }

        // r is the index of the next unused row; with 7 students and 3 columns it is 2 and holds
        // only index 6.
        int r = termList.size() / columns;
        if (termList.size() % columns > 0) {
            for (int i = 0; i < termList.size() % columns; i++) {
                cellLayout[r * columns + i].addView(iv[r * columns + i]);
                cellLayout[r * columns + i].addView(capLayout[r * columns + i]);

                rowLayout[r].addView(cellLayout[r * columns + i]);
            }
            gridLayout.addView(rowLayout[r]);
        }
    }

    /**
     * Renders buildHtmlTable's HTML in an offscreen 1000 by 500 WebView inside a layout that is
     * never shown. When the page finishes loading, PdfExporter writes it to
     * PDF/StudentPhotos_<safeDesc>.pdf under the external files directory, and the callback opens
     * that file with a view intent.
     */
    public void exportPdf() {
        String ht = buildHtmlTable();
        LinearLayout lso = new LinearLayout(StudentPhotos.this);

        lso.setLayoutParams(new LinearLayout.LayoutParams(1000, 500));

        WebView webView = new WebView(StudentPhotos.this);
        lso.addView(webView);
        webView.layout(0, 0, 1000, 500);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Fixed scale of 100 percent with a wide viewport, so the page is laid out at the same
        // size on every device.
        webView.setInitialScale(100);

        webView.loadDataWithBaseURL(null, ht, "text/html", "utf-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // The file name uses safeDesc from onCreate, so characters not allowed in file
                // names have already been replaced with dashes.
                PdfExporter.export(StudentPhotos.this, webView, getExternalFilesDir(null), "/PDF/StudentPhotos_" + safeDesc + ".pdf", false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onPdfReady(String pdfPath) {
                        // Builds the same path that was passed to the exporter, so the file opened
                        // is the one just written.
                        File myCustomFile = new File(getExternalFilesDir(null)+ "/PDF/StudentPhotos_" + safeDesc + ".pdf");

                        // The authority is the package name plus .provider and must match a
                        // FileProvider declared for the app; the content URI lets another app open
                        // a file in this app's storage.
                        Uri myCustomFileUri = FileProvider.getUriForFile(StudentPhotos.this,
                                getApplicationContext().getPackageName() +".provider",myCustomFile);

                        // Checked just before launch so the Docs package is targeted only when it
                        // is installed at that moment; otherwise any PDF viewer can handle the
                        // intent.
                        checkDocsInstalled();
                        Intent intentShareFile = new Intent(Intent.ACTION_VIEW);
                        intentShareFile.setDataAndType(myCustomFileUri, "application/pdf");

                        //Open in Google Docs when it is installed
                        if(docsInstalled) {intentShareFile.setPackage("com.google.android.apps.docs");}

                        // Grants the receiving app read access to the content URI; without it the
                        // viewer could not open the file.
                        intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(intentShareFile);
                    }

                    @Override
                    public void onCancelled() {

                    }
                } );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });
    }

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(2131623973, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Handle action bar item clicks here.
            int id = item.getItemId();

            switch (id) {
                case R.id.action_photo_picks:
                    Intent nextActivity = new Intent(StudentPhotos.this, NameQuiz.class);
                    nextActivity.putExtra("scale", scale);
                    nextActivity.putExtra("deviceType", deviceType);
                    startActivity(nextActivity);
                    break;
                case R.id.action_share_photos:
                    exportPdf();
                    break;
                case R.id.action_help:
                    showHelp();
                    break;
                case android.R.id.home:
                    finish();
                    break;
            }

            // Each item is also passed to the superclass, including ones handled above.
            return super.onOptionsItemSelected(item);

        }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Create shared preferences object and editor.
        prefsEditor = (prefs = getSharedPreferences("UserDB", privateMode)).edit();

        GlobalVar appState = (GlobalVar) getApplicationContext();

        //Create the GoogleAccountCredential to access Drive app data
        credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(DriveScopes.DRIVE_APPDATA))
                .setBackOff(new ExponentialBackOff());


        //Define the safe version of the description for the PDF
        safeDesc = classList.get(currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-");

        TypedValue outValue = new TypedValue();

        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", privateMode);

        Bundle extras = getIntent().getExtras();

        // The intent must carry scale and deviceType; deviceType is compared with equals below, so
        // it cannot be missing.
        scale = extras.getFloat("scale");
        lp = 16;
        deviceType = extras.getString("deviceType");
        cellPadding = (int) (5 * scale);

        // Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Point size = new Point();

        //Get the screen width in portrait
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Example: 1080 px at scale 2.625 gives 411 dp, which picks 2 columns.
        screenWidthDp = (int) (screenWidth / scale);

        //Define the sizes of the photos and number of columns for different size screens
        if (screenWidthDp < 420) {
            //Small phones
            columns = 2;
            tileWidth = screenWidth / 2 - cellPadding * 2;
        } else if (screenWidthDp < 720) {
            //Large phones
            tileWidth = screenWidth / 3 - cellPadding * 2;
            columns = 3;
        } else if (screenWidthDp < 1000) {
            //Large phone landscape or smallish tablets in portrait mode
            tileWidth = screenWidth / 4 - cellPadding * 2;
            columns = 4;
        } else {
            //Large tablets
            tileWidth = screenWidth / 6 - cellPadding * 2;
            columns = 6;
        }

        //Keep the tiles square.
        tileHeight = tileWidth;

        //Arrange the layouts
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, 2131099747));

        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Routes insets to applyTopInset so the toolbar sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));

        layout.addView(toolbar);

        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // Dark status bar icons are requested only in light mode; in night mode the default light
        // icons stay.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            // Night mode is not active, we're using the light theme
            Window window = getWindow();
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
        // Set the status bar colour
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        // Finished set up of the menu bar
        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        // The grid is exactly the screen width, matching the widths used for the tile calculation.
        gridLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                ViewGroup.LayoutParams.MATCH_PARENT));
        gridLayout.setGravity(Gravity.TOP);

        LinearLayout ll1 = new LinearLayout(this);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        titleTV = new TextView(this);

        titleTV.setTextColor(ContextCompat.getColor(this, 2131099767));
        titleTV.setTextSize(18);
        titleTV.setPadding(cellPadding, cellPadding * 2, cellPadding, cellPadding * 2);
        titleTV.setGravity(Gravity.CENTER_VERTICAL);
        // The class title takes half the screen width.
        titleTV.setWidth(screenWidth / 2);
        titleTV.setText(classList.get(currentClass.selectedIndex).description);
        titleTV.setClickable(true);
        ll1.addView(titleTV);

        layout.addView(ll1);

        //Scroll view holding the grid
        sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport stretches the grid to at least the visible height when there are few
        // students.
        sv.setFillViewport(true);
        layout.addView(sv);
        getSupportActionBar().setTitle(getString(2131887431));

        int cardPadding = (int) (5 * scale);

        // Creates one row, cell, caption, name and note view for each student index, so the index
        // of every view matches its student in termList.
        for (int i = 0; i < termList.size(); i++) {
            rowLayout[i] = new LinearLayout(this);
            rowLayout[i].setOrientation(LinearLayout.HORIZONTAL);
            rowLayout[i].setPadding(0, cardPadding, 0, cardPadding);
            rowLayout[i].setGravity(Gravity.START);

            cellLayout[i] = new LinearLayout(this);
            cellLayout[i].setOrientation(LinearLayout.VERTICAL);
            // The +100 offset is undone in the tap listener to give the index back.
            cellLayout[i].setTag(i + 100);
            cellLayout[i].setOnClickListener(tap);

            capLayout[i] = new LinearLayout(this);
            capLayout[i].setOrientation(LinearLayout.VERTICAL);
            capLayout[i].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            capLayout[i].setOrientation(LinearLayout.VERTICAL);

            tv[i] = new TextView(this);
            tv[i].setTextColor(ContextCompat.getColor(this, 2131099767));
            tv[i].setWidth(tileWidth);
            tv[i].setTextSize(17);
            tv[i].setGravity(Gravity.CENTER);
            tvd[i] = new TextView(this);
            tvd[i].setTextColor(ContextCompat.getColor(this, 2131099767));
            tvd[i].setWidth(tileWidth);
            tvd[i].setTextSize(14);
            tvd[i].setGravity(Gravity.CENTER);

            capLayout[i].addView(tv[i]);
            capLayout[i].addView(tvd[i]);

            iv[i] = new ImageView(this);
            // Photo padding equals cellPadding, the same amount subtracted from tileWidth on each
            // side.
            iv[i].setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

        }
        // The grid starts empty; arrangeGrid fills it in onStart.
        sv.addView(gridLayout);

        setContentView(layout);
    }

    @Override
    public void onStart () {
        super.onStart();
        //Drive
        signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if(signedInAccount != null){
            if(GoogleSignIn.hasPermissions(signedInAccount,
                    new Scope("https://www.googleapis.com/auth/drive.appdata"))) {
                credential.setSelectedAccountName(signedInAccount.getEmail());
                driveService = new Drive.Builder(
                        httpTransport, jsonFactory, credential)
                        .setApplicationName(getString(2131887557))
                        .setRootUrl(GlobalVar.googleRootUrl(this, Drive.DEFAULT_ROOT_URL))
                        .build();

            }
        }
        // Views are placed into rows first, then given their text and images.
        arrangeGrid();
        refreshPhotoViews();
    }

    public void showClassList (View view){
    }

    }
