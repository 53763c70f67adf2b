package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import base.BaseActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import compat.ContextColors;
import drawable.RoundDrawable;
import drawable.RoundDrawableFactory;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import models.AbsenceRecord;
import models.GradeCalculator;
import models.OrderDetails;

/**
 * Seating chart screen. The seat arrays (nameViews and the others) are indexed by position in
 * GlobalVar.termList, so every method here assumes nameViews has at least termList.size() entries.
 */
public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public TypedValue typedValue;
    public float density;
    public GlobalVar globals;
    public int dialogWidth;
    public int seatLimit = 200;
    public HorizontalScrollView horizontalScroll;
    public NestedScrollView scrollView;
    public int selectedIndex = 0;
    public boolean isDialogShowing;
    public boolean callOneTime;
    public String deviceType;
    public final int gridRows;
    public final int gridColumns;
    public boolean editing;
    public int studentCount;
    public int attendanceIndex;
    public int assignmentIndex;
    public boolean useCustomColors;
    public boolean helpVisible;
    public LinearLayout container;
    public TextView partLabel;
    public boolean chartLoaded;
    public String market;
    public float cellSpacing;
    public int padding;
    public int screenWidth;
    public int screenHeight;
    public int screenWidthDp;
    public int columnCount;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public ActionMode actionMode;
    public TextView[] nameViews;
    public LinearLayout[] seatLayouts;
    public TextView[] nameLabels;
    public String decimalSeparator;
    public View.OnClickListener clickListener;


    /**
     * Formats with at most one decimal, rounding half up, and drops the fraction when it is zero.
     * For 1234.56 this gives "1,234.6" when decimalSeparator is "." and "1.234,6" for any other
     * value. 2.0 gives "2". decimalSeparator must be set before this is called.
     */
    public String formatNumber(float num) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
        } else {
            dfs.setDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
        }
        // The pattern allows three fraction digits, but setMaximumFractionDigits(1) below caps the
        // output at one.
        DecimalFormat df = new DecimalFormat("###,###." + "###",dfs);
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(1);
        return df.format(num);
    }

    /**
     * Sorts termList in place by lastName with String.compareTo, which is case-sensitive, so
     * uppercase names sort before lowercase ones. Every index-based lookup into termList and the
     * seat arrays points at a different student after this call.
     */
    public void sortStudents() {
        GlobalVar.termList.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStudents((OrderDetails) o1, (OrderDetails) o2);
            }
            public int compareStudents(OrderDetails first, OrderDetails second) {
                return first.lastName.compareTo(second.lastName);
            }
        });
    }

    /**
     * Shows one student's name with a circular photo above it. The positive button draws another
     * random student, so picks can be chained without closing the chart.
     */
    public void showStudentPhoto(String firstName, String lastName, String studentId) {

        int txtSize;

        if (deviceType.equals("ltablet")) {
            txtSize = 28;
        } else {
            if (deviceType.equals("mtablet")) {
                txtSize = 26;
            } else {
                txtSize = 20;
            }
        }

        int photoSize;

        // Photo side is half the screen width in portrait and a fifth in landscape. For example,
        // 1080 px wide in portrait gives 540 px.
        if (screenWidth < screenHeight) {
            // Portrait
            photoSize = (screenWidth / 2);
        } else {
            // Landscape
            photoSize = (screenWidth / 5);
        }
        // This local value shadows the padding field. Here it is 5 dp converted to pixels.
        int padding = (int) (density * 5);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        main.setPadding(0,padding * 2,0,padding * 2);

        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photoSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(params);

        LinearLayout llName = new LinearLayout(this);
        llName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        llName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        TextView studentName = new TextView(this);
        studentName.setTextSize(txtSize);
        studentName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        studentName.setTypeface(null, Typeface.BOLD);
        studentName.setSingleLine(true);
        String temp = firstName + " " + lastName;
        studentName.setText(temp);
        studentName.setEllipsize(TextUtils.TruncateAt.END);
        studentName.setPadding(padding * 2,0,padding * 2,0);

        llName.addView(studentName);

        ImageView studentPhoto = new ImageView(this);

        RoundDrawable roundedDrawable = null;

        String path = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";

        File file = new File(path);
        // The photo view is added only when the file loads. Any failure here leaves the dialog
        // showing just the name.
        if (file.exists()) {
            try {
                BitmapDrawable d = new BitmapDrawable(getResources(), path);
                Bitmap bitmap = d.getBitmap();
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize);
                roundedDrawable = RoundDrawableFactory.create(getResources(), bitmap);
                roundedDrawable.setCircular(true);
                studentPhoto.setImageDrawable(roundedDrawable);

                main.addView(studentPhoto);
            } catch (Exception e) {
            }
        }
        main.addView(llName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(main);
        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.menu_random), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pickRandomStudent();
                    }
                });
                builder.setNeutralButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Puts a raised-hand mark on each active student who is not absent and blanks every other
     * seat. Absence is taken from the last entry in attendanceList. A student counts as absent
     * when their code there equals the code of any noteList entry flagged absent.
     */
    public void updateHandButtons() {
        int index;
        int index3;
        boolean absent;

        int pos;
        String code = "";

        // In this mode nothing is updated while GlobalVar.billing is null. Students whose id is
        // already in calledIds get gray instead of green.
        if (callOneTime) {

            if(GlobalVar.billing != null)  {
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    index = (int)j;
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        absent = false;
                        code = "";
                        if (GlobalVar.attendanceList.size() > 0) {
                            pos = GlobalVar.attendanceList.size() - 1;
                            final int index4 = index;
                            List<List<String>> matches = GlobalVar.attendanceList.get(pos).entries.stream().filter(element -> matchesStudentRowD(index4, element)).collect(Collectors.toList());
                            if (matches.size() > 0) {
                                code = matches.get(0).get(1);
                            }
                            for (index3 = 0; index3 < GlobalVar.noteList.size(); index3++) {
                                if (GlobalVar.noteList.get(index3).absent) {
                                    if (code.equals(GlobalVar.noteList.get(index3).code)) {
                                        absent = true;
                                    }
                                }
                            }
                        }
                        if (absent) {
                            nameViews[j].setText("");
                            nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            nameViews[j].setText("\u270b");
                            if(GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(index).id)) {
                                nameViews[j].setBackgroundColor(ContextColors.getColor(this,R.color.colorGray));
                            } else {
                                nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                            }
                        }
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } else {
            if (GlobalVar.attendanceList.size() > 0) {
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    index = (int)j;
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        absent = false;
                        code = "";
                        if (GlobalVar.attendanceList.size() > 0) {
                            pos = GlobalVar.attendanceList.size() - 1;
                            final int index4 = index;
                            List<List<String>> matches = GlobalVar.attendanceList.get(pos).entries.stream().filter(element -> matchesStudentRowE(index4, element)).collect(Collectors.toList());
                            if (matches.size() > 0) {
                                code = matches.get(0).get(1);
                            }
                            for (index3 = 0; index3 < GlobalVar.noteList.size(); index3++) {
                                if (GlobalVar.noteList.get(index3).absent) {
                                    if (code.equals(GlobalVar.noteList.get(index3).code)) {
                                        absent = true;
                                    }
                                }
                            }
                        }
                        if (absent) {
                            nameViews[j].setText("");
                            nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            nameViews[j].setText("\u270b");
                            nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                        }
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } else {
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        nameViews[j].setText("\u270b");
                        nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
    }

    /**
     * Edits one student's score and comment for the assignment at assignmentIndex - 1.
     * assignmentIndex is therefore 1-based and must be at least 1. index is the student's position
     * in termList.
     */
    public void showEditDialog(final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its buttons, and both buttons hide the
        // keyboard that is forced open below.
        builder.setCancelable(false);

        int maxChars = 0;

        // Used as the horizontal padding of the score row: 20 dp on screens narrower than 350 dp,
        // 50 dp otherwise. At density 3 that is 60 px or 150 px.
        if (screenWidthDp < 350) {
            maxChars = (int) (density * 20);
        } else {
            maxChars = (int) (density * 50);
        }

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llHelp = new LinearLayout(this);
        llHelp.setOrientation(LinearLayout.HORIZONTAL);
        llHelp.setGravity(Gravity.START);
        llHelp.setPadding(padding * 2, padding * 4, padding * 2, padding * 3);

        LinearLayout studentName = new LinearLayout(this);
        studentName.setOrientation(LinearLayout.VERTICAL);
        studentName.setGravity(Gravity.CENTER);
        TextView firstname = new TextView(this);
        firstname.setPadding(padding * 2,0,0,0);
        firstname.setTextSize(18);
        firstname.setTextColor(ContextColors.getColor(this,R.color.colorBlueLight));
        firstname.setText(GlobalVar.termList.get(index).firstName + " " + GlobalVar.termList.get(index).lastName);
        TextView lastname = new TextView(this);
        lastname.setPadding(padding * 2,0,0,0);
        lastname.setTextSize(15);
        lastname.setTextColor(ContextColors.getColor(this,R.color.colorBlue));
        lastname.setText(GlobalVar.termList.get(index).extraInfo);
        studentName.addView(firstname);
        studentName.addView(lastname);

        String path = getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(index).id + ".jpg";

        File file = new File(path);
        if (file.exists()) {
            BitmapDrawable d = new BitmapDrawable(getResources(), path);
            Bitmap bitmap = d.getBitmap();
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, padding * 10, padding * 10);
            RoundDrawable roundedDrawable = RoundDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCircular(true);
            ImageView studentPhoto = new ImageView(this);
            studentPhoto.setImageDrawable(roundedDrawable);
            llHelp.addView(studentPhoto);
        }

        llHelp.addView(studentName);

        linearLayout.addView(llHelp);

        LinearLayout divider = new LinearLayout(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(ContextColors.getColor(this,R.color.colorBlueDark));
        linearLayout.addView(divider);

        LinearLayout llTitle = new LinearLayout(this);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        llTitle.setPadding(padding * 2,padding * 2,padding * 2,padding);

        TextView assignmentName = new TextView(this);
        assignmentName.setPadding(padding * 2,0,0,0);
        assignmentName.setTextSize(16);
        assignmentName.setTextColor(ContextColors.getColor(this,R.color.colorBlueLight));
        assignmentName.setText(GlobalVar.seatingList.get(assignmentIndex - 1).name);

        llTitle.addView(assignmentName);

        linearLayout.addView(llTitle);

        LinearLayout llScores = new LinearLayout(this);
        llScores.setOrientation(LinearLayout.HORIZONTAL);
        llScores.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        llScores.setPadding(maxChars,0,maxChars,padding * 2);

        int width = ((int) (density * 140));

        final EditText scoreText = new EditText(this);
        scoreText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        scoreText.setWidth(width);
        scoreText.setHint(getString(R.string.hint_6));
        scoreText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        TextView scoreFooter = new TextView(this);
        String footer = " / " + (int) (GlobalVar.seatingList.get(assignmentIndex - 1).maxPoints);
        scoreFooter.setText(footer);
        scoreFooter.setPadding(0,0,padding * 3,0);
        scoreFooter.setTextSize(16);

        String scoreValue = "";
        List<List<String>> scoreMatches = GlobalVar.seatingList.get(assignmentIndex - 1).scores.stream().filter(element -> matchesStudentRowC(index, element)).collect(Collectors.toList());
        if(scoreMatches.size() > 0) {
            scoreValue = scoreMatches.get(0).get(1);
        }

        GradeCalculator gc = new GradeCalculator();
        // The stored score is converted for display here and converted back with toStoredValue on
        // save.
        scoreText.setText(gc.getDisplayValue(this, scoreValue));

        final EditText commentText = new EditText(this);

        String translate = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // Keyboards other than the Samsung one are limited to a minus sign, digits and the
        // locale's decimal separator.
        if (!translate.contains("com.sec.android.inputmethod")) {
            scoreText.setKeyListener(DigitsKeyListener.getInstance("-" + "0123456789" + symbols.getDecimalSeparator()));
        } else {
            Character separatorChar;

            separatorChar = symbols.getDecimalSeparator();
            String separator = String.valueOf(separatorChar);

            // Samsung keyboards only offer '.', so it is swapped for the locale's ','
            if(separator.equals(",")) {
                scoreText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String stringInput = scoreText.getText().toString();
                        // If a comma is already present and a '.' was just typed at the end, the
                        // '.' is dropped so only one separator remains. For example, "3,5."
                        // becomes "3,5", while "3." becomes "3,". The cursor is moved to the end
                        // in both cases.
                        if (stringInput.endsWith(".") && stringInput.contains(",")) {
                            String temp = stringInput.replace(".", "");
                            // setText re-enters this watcher. The second pass finds no '.' and
                            // makes no further change.
                            scoreText.setText(temp.replace(".", ","));
                            int maxLength = temp.length();
                            scoreText.setSelection(maxLength);
                        } else if(stringInput.contains(".")) {
                            scoreText.setText(stringInput.replace(".",","));
                            int maxLength = stringInput.length();
                            scoreText.setSelection(maxLength);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }


        ImageView edit = new ImageView(this);

        edit.setBackgroundResource(typedValue.resourceId);
        edit.setImageResource(R.drawable.ic_mode_edit_white_24dp);
        edit.setPadding(padding,padding,padding,padding);
        edit.setColorFilter(ContextColors.getColor(this,R.color.colorTextLight), PorterDuff.Mode.MULTIPLY);
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSeatNamePopup(edit, scoreText);
            }
        });

        llScores.addView(scoreText);
        llScores.addView(scoreFooter);
        llScores.addView(edit);

        linearLayout.addView(llScores);

        LinearLayout llComment = new LinearLayout(this);
        llComment.setOrientation(LinearLayout.VERTICAL);
        llComment.setPadding(padding * 4,padding,padding * 4,padding);
        llComment.setBackgroundResource(R.drawable.border_box);

        commentText.setHint(getString(R.string.hint_8));
        commentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentText.setSingleLine(true);
        String commentValue = "";
        List<List<String>> commentMatches = GlobalVar.seatingList.get(assignmentIndex - 1).comments.stream().filter(element -> matchesStudentRowB(index, element)).collect(Collectors.toList());
        if(commentMatches.size() > 0) {
            commentValue = commentMatches.get(0).get(1);
        }
        commentText.setText(commentValue);

        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strip line breaks so the comment stays on one line
                for (int i = s.length(); i > 0; i--) {
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }
            }
        });

        llComment.addView(commentText);

        linearLayout.addView(llComment);

        scoreText.setSelectAllOnFocus(true);
        scoreText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Forces the keyboard open so the score, already selected and focused, can be typed over
        // straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


        builder.setView(linearLayout);
        builder.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes to the database first and then mirrors the same values into the in-memory
                // assignment lists. The local copy and the seat label change without waiting for
                // the write to finish.
                String c = scoreText.getText().toString();
                String d = commentText.getText().toString();
                GradeCalculator gc = new GradeCalculator();
                String score = gc.toStoredValue(SeatingChartNew.this, c);
                String comment = d;
                DatabaseReference reference;
                // Path: users/<uid>/classInfo/<class id>/assignmentList/<assignment id>. The score
                // goes under data/<student id> and the comment under comments/<student id>.
                reference = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).id + "/assignmentList/" + GlobalVar.seatingList.get(assignmentIndex - 1).id);

                // An empty comment field is saved as an empty string, not removed.
                reference.child("data" + "/" + GlobalVar.termList.get(index).id).setValue(score);
                reference.child("comments" + "/" + GlobalVar.termList.get(index).id).setValue(comment);

                // Rows are [student id, value]. The first matching row is overwritten, otherwise a
                // new row is appended, so each student keeps a single entry.
                List<List<String>> scoreRows = GlobalVar.seatingList.get(assignmentIndex - 1).scores.stream().filter(element -> matchesScore(index, element)).collect(Collectors.toList());
                if (scoreRows.size() > 0) {
                    scoreRows.get(0).set(1,score);
                } else {
                    List<String> tempScores = new ArrayList<>();
                    tempScores.add(GlobalVar.termList.get(index).id);
                    tempScores.add(score);
                    GlobalVar.seatingList.get(assignmentIndex - 1).scores.add(tempScores);
                }

                List<List<String>> commentRows = GlobalVar.seatingList.get(assignmentIndex - 1).comments.stream().filter(element -> matchesComment(index, element)).collect(Collectors.toList());
                if (commentRows.size() > 0) {
                    commentRows.get(0).set(1,comment);
                } else {
                    List<String> tempComments = new ArrayList<>();
                    tempComments.add(GlobalVar.termList.get(index).id);
                    tempComments.add(comment);
                    GlobalVar.seatingList.get(assignmentIndex - 1).comments.add(tempComments);
                }
                updateSeatLabel2(index);
                imm.hideSoftInputFromWindow(scoreText.getWindowToken(), 0);
            }

            public final boolean matchesScore(int index, List<String> element) {
                return element.get(0).equals(GlobalVar.termList.get(index).id);
            }

            public final boolean matchesComment(int index, List<String> element) {
                return element.get(0).equals(GlobalVar.termList.get(index).id);
            }
        });
        builder.setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(scoreText.getWindowToken(), 0);
            }
        });

        Dialog dialog = builder.create();

        Window window = dialog.getWindow();
        // Lets the dialog shrink above the keyboard instead of being covered by it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();

        // On screens 600 dp or wider the dialog is fixed at 500 dp wide. This is applied after
        // show(), once the window exists.
        if (screenWidthDp >= 600) {
            dialog.getWindow().setLayout((int) (500 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Shows the attendance code of the record at attendanceIndex on one seat. This is not
     * necessarily the last record, which is what updateHandButtons reads.
     */
    public void updateSeatLabel(int index) {
        String code;
        final int index2 = index;
        List<List<String>> matches = GlobalVar.attendanceList.get(attendanceIndex).entries.stream().filter(element -> matchesStudentRowF(index2, element)).collect(Collectors.toList());
        if(matches.size() > 0) {
            code = matches.get(0).get(1);
        } else {
            code = "";
        }
        // No code means a blank white seat.
        if(code.equals("")) {
            nameViews[index].setText("");
            nameViews[index].setBackgroundColor(ContextColors.getColor(this,R.color.colorWhite));
        } else {
            nameViews[index].setText(code);
            nameViews[index].setBackgroundResource(R.drawable.seating_chart_item);
            nameViews[index].setTextColor(Color.WHITE);

            // A custom color comes from the first noteList entry with this code and is stored
            // without the leading '#'. If no entry matches, the seating_chart_item background set
            // above stays.
            if (useCustomColors) {
                String attendanceCode = code;
                List<AbsenceRecord> records = GlobalVar.noteList.stream().filter(element -> matchesCode(attendanceCode, element)).collect(Collectors.toList());
                if (records.size() > 0) {
                    nameViews[index].setBackgroundColor(Color.parseColor("#" + records.get(0).color));
                }
            } else {
                // Masking with 0xFFFFFF drops the alpha byte, so the result is always opaque
                // "#RRGGBB". For example, 0xFFFFFFFF gives "#FFFFFF".
                String hex = String.format("#%06X", (0xFFFFFF & ContextColors.getColor(this,R.color.colorWhite)));
                nameViews[index].setBackgroundColor(Color.parseColor(hex));
            }
        }
    }
}
