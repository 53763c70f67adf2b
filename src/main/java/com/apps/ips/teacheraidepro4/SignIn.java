/*
 * Shows a sign-in screen built entirely in code, whose content depends on whether Firebase already
 * has a current user. With no user, it shows a warning and a sign-in button that launches the A3L
 * sign-in intent. The result goes from onActivityResult to handleSignInResult and then to
 * signInWithCredential, which signs into Firebase, ties the Purchases app user ID to the Firebase
 * UID and closes the activity. With a user, it shows the email, delete and sign-out buttons and a
 * biometric switch stored in the "UserDB" preferences. Deleting the account clears the user's
 * database node, writes an expire date and reseeds four default grade-setting points both in the
 * database and in GlobalVar.reportList.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.biometric.BiometricManager;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

import models.Discount;

public class SignIn extends AppCompatActivity {

    /**
     * Request code for the sign-in intent; onActivityResult only handles results that come back
     * with this value.
     */
    private static final int RC_SIGN_IN = 101;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Zero is Context.MODE_PRIVATE, so the "UserDB" preferences are private to this app.
     */
    public int prefsMode = 0;
    public FirebaseAuth firebaseAuth;
    public SignInButton googleSignInButton;
    /**
     * Read from the "useFingerPrint" preference in onCreate and used only to set the switch's
     * starting position; the switch listener writes later changes straight to prefs.
     */
    public boolean useFingerPrint;
    public SwitchCompat fingerprintCheckBox;
    public String marketName;
    public GlobalVar globalVar;
    public BiometricManager biometricManager;
    public int screenWidthPx;
    public int screenHeightPx;
    public int screenWidthDp;
    /**
     * Five dp converted to pixels, used as the unit for sizes and padding; at density 2.0 it is 10
     * px, so the 18-unit icon is 180 px square.
     */
    public int spacingPx;

    public SignIn() {
        // GlobalVar is a singleton fetched once per activity instance.
        globalVar = GlobalVar.getInstance();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        float scale = getResources().getDisplayMetrics().density;
        spacingPx = (int) (5 * scale);

        useFingerPrint = prefs.getBoolean("useFingerPrint", false);
        biometricManager = BiometricManager.from(this);
        // The launching Intent must carry extras, because getExtras() returns null otherwise and
        // this line would throw.
        marketName = getIntent().getExtras().getString("market");
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidthPx = displayMetrics.widthPixels;
        screenHeightPx = displayMetrics.heightPixels;
        // Width in dp decides the size caps below; for example, 1080 px at density 2.625 gives 411
        // dp, which is under both the 500 and 600 breakpoints, so no cap applies.
        screenWidthDp = (int)(screenWidthPx / scale);

        LinearLayout mainLay = new LinearLayout(this);
        mainLay.setOrientation(LinearLayout.VERTICAL);
        mainLay.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLay.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
        // setSupportActionBar has to run before any getSupportActionBar() call, or those calls
        // would return null.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sign_in));

        // The toolbar is pushed below the status bar by applyTopInset whenever insets are
        // dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            return SignIn.applyTopInset(v, insets);
        });

        mainLay.addView(toolbar);

        // Dark status bar icons when the night mode is off
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // In day mode the light-status-bar flag makes the status bar icons dark so they show on
        // the light primary color; OR keeps any flags already set.
        if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary));

        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ta4_foreground);// resource id(icon)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spacingPx * 18, spacingPx * 18);
        imageView.setLayoutParams(params);
        subLayout.addView(imageView);

        TextView nameText = new TextView(this);
        nameText.setText(getString(R.string.app_name));
        nameText.setTextSize(20f);
        nameText.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        nameText.setGravity(Gravity.CENTER_HORIZONTAL);
        subLayout.addView(nameText);

        LinearLayout signLayout = new LinearLayout(this);
        signLayout.setOrientation(LinearLayout.HORIZONTAL);
        signLayout.setGravity(Gravity.CENTER);

        // On screens wider than 600 dp, the content column is limited to 600 dp so it does not
        // stretch across tablets.
        if(screenWidthDp > 600) {
            LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams((int)(600 * scale),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subLayout.setLayoutParams(params8);
        }

        try {
            // The exception is only printed, so layout and client setup carry on even if
            // initialization fails.
            A3LAuth.init("YOUR_CLIENT_ID", true);
        } catch (APIException e) {
            e.printStackTrace();
        }

        // The options ask for the user's email in addition to the default sign-in data.
        A3LSignInOptions gso = new A3LSignInOptions.Builder(A3LSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build an A3LSignInClient with the options specified by gso.
        A3LSignInClient mGoogleSignInClient = A3LSignIn.getClient(this, gso);
        A3LSignIn.getLastSignedInAccount(this);

        // Which branch below runs depends on whether Firebase already has a current user;
        // recreate() after sign-out runs this check again.
        firebaseAuth = FirebaseAuth.getInstance();

        //if user is not signed in
        if(firebaseAuth.getCurrentUser() == null) {
            // Signed-out view hides the home area and title; onBackPressed also ignores back while
            // no user is signed in, so this screen stays until sign-in succeeds.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            googleSignInButton = new SignInButton(this);
            googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
            googleSignInButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The chosen account comes back in onActivityResult tagged with RC_SIGN_IN.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });

            LinearLayout newLayout = new LinearLayout(this);
            newLayout.setOrientation(LinearLayout.VERTICAL);
            newLayout.setGravity(Gravity.CENTER);
            TextView signInwarning = new TextView(this);

            // Limits the warning column to 500 dp on wide screens.
            if(screenWidthDp > 500) {
                LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams((int)(500 * scale),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                newLayout.setLayoutParams(params9);
            }

            signInwarning.setTextSize(16f);
            signInwarning.setPadding(spacingPx * 3, spacingPx * 2, spacingPx * 3, spacingPx * 3);
            signInwarning.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            signInwarning.setText(getString(R.string.sign_in_warn));
            newLayout.addView(signInwarning);
            signLayout.addView(googleSignInButton);
            subLayout.addView(newLayout);
            subLayout.addView(signLayout);
            mainLay.addView(subLayout);
        }
        else {
            // Non-null here, since this branch runs only when getCurrentUser() returned a user.
            FirebaseUser user = firebaseAuth.getCurrentUser();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            TextView emailText = new TextView(this);
            emailText.setTextSize(18f);
            emailText.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            emailText.setGravity(Gravity.CENTER_HORIZONTAL);
            emailText.setText(user.getEmail());
            Button deleteButton = new Button(this);
            deleteButton.setText(getString(R.string.delete_acc));
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    confirmDeleteAccount();
                }
            });
            Button signOutButton = new Button(this);
            signOutButton.setText(getString(R.string.sign_out));
            signOutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Steps run only after the A3L client finishes signing out: Purchases logs
                    // out, Firebase signs out, then recreate() rebuilds the screen, which now
                    // takes the signed-out branch.
                    mGoogleSignInClient.signOut().addOnCompleteListener(SignIn.this, new OnCompleteListener<Void>(){
                        public void onComplete(Task<Void> task) {
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                            getSupportActionBar().setDisplayShowHomeEnabled(false);
                            Purchases.getSharedInstance().logOut();
                            getAuth(SignIn.this).signOut();
                            SignIn.this.recreate();
                        }
                    });
                }
            });

            LinearLayout newLayout = new LinearLayout(this);
            newLayout.setOrientation(LinearLayout.VERTICAL);
            newLayout.setGravity(Gravity.CENTER);
            TextView signOutwarning = new TextView(this);

            if(screenWidthDp > 500) {
                LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams((int)(500 * scale),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                newLayout.setLayoutParams(params9);
            }

            signOutwarning.setTextSize(16f);
            signOutwarning.setPadding(spacingPx * 3, spacingPx * 2, spacingPx * 3, spacingPx * 3);
            signOutwarning.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            signOutwarning.setText(getString(R.string.sign_out_warn));
            newLayout.addView(signOutwarning);
            LinearLayout fingerLayout = new LinearLayout(this);
            fingerLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView fingText = new TextView(this);
            fingText.setText(getString(R.string.use_fingerprint));
            fingText.setTextSize(17f);
            fingText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            // This width is in raw pixels, not dp, so the label's width varies with screen
            // density.
            fingText.setWidth(600);
            fingText.setPadding(spacingPx * 2, spacingPx * 6, spacingPx * 2, spacingPx * 2);
            fingerprintCheckBox = new SwitchCompat(this);
            fingerprintCheckBox.setChecked(useFingerPrint);
            // Each tap stores the switch's new state, and commit() writes it synchronously.
            fingerprintCheckBox.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if (fingerprintCheckBox.isChecked()) {
                        prefsEditor.putBoolean("useFingerPrint", true);
                    }
                    else {
                        prefsEditor.putBoolean("useFingerPrint", false);
                    }
                    prefsEditor.commit();
                }
            });
            prefsEditor.commit();
            fingerLayout.addView(fingText);
            fingerLayout.addView(fingerprintCheckBox);
            TextView biometricsText = new TextView(this);
            biometricsText.setText(getString(R.string.biometrics_set));
            biometricsText.setGravity(Gravity.CENTER_HORIZONTAL);
            biometricsText.setTextSize(20f);
            biometricsText.setTextColor(ContextCompat.getColor(this, R.color.navigation_icons));
            biometricsText.setPadding(spacingPx * 2, spacingPx * 2, spacingPx * 2, spacingPx * 2);
            // Opens system security settings so the user can enroll biometrics; request code 0 is
            // not RC_SIGN_IN, so onActivityResult ignores its result.
            biometricsText.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });

            LinearLayout fingBio = new LinearLayout(this);
            fingBio.setOrientation(LinearLayout.VERTICAL);
            // Uses >= 600 where the column cap above uses > 600, so at exactly 600 dp only this
            // block is resized.
            if(screenWidthDp >= 600) {
                LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams((int)(600 * scale),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                fingBio.setLayoutParams(params9);
            }
            fingBio.addView(fingerLayout);
            fingBio.addView(biometricsText);
            subLayout.addView(newLayout);
            subLayout.addView(emailText);
            subLayout.addView(deleteButton);
            subLayout.addView(signOutButton);
            subLayout.addView(fingBio);

            // Biometric availability decides the rows shown. SUCCESS hides the enroll link.
            // NONE_ENROLLED hides the switch and keeps the link. NO_HARDWARE hides both. Any other
            // status leaves both visible.
            switch(biometricManager.canAuthenticate()) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    biometricsText.setVisibility(View.GONE);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    fingerLayout.setVisibility(View.GONE);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    fingerLayout.setVisibility(View.GONE);
                    biometricsText.setVisibility(View.GONE);
                    break;
            }


            mainLay.addView(subLayout);
        }

        // The view tree is attached only after both branches have finished adding their views.
        setContentView(mainLay);
    }


    // Moves the toolbar below the system bars
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // Only the top system-bar inset is applied, as the toolbar's top margin; returning
        // CONSUMED keeps the insets from reaching other views.
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        Log.e("TAP4", "" + barInsets.top);
        Log.e("TAP4", "" + cutoutInsets.bottom);

        ViewGroup.MarginLayoutParams marginParams =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        marginParams.topMargin = barInsets.top;
        v.setLayoutParams(marginParams);

        return WindowInsetsCompat.CONSUMED;
    }
    @Override
    public void onBackPressed()  {
        // Back closes the screen only for a signed-in user; when signed out it does nothing, which
        // keeps the user on the sign-in prompt.
        if(firebaseAuth.getCurrentUser() != null) {
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub_toolbar, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button closes the screen; the call still goes to super for default
        // handling.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from A3LSignInClient.getSignInIntent(...);

        if (requestCode == RC_SIGN_IN) {
            Log.e("DTT", "onactivity result");
            // The account task built from the returned intent is checked in handleSignInResult,
            // not here.
            Task<A3LSignInAccount> task = A3LSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Waits for the account task; getResult() throws when the task failed, and a null account
     * throws on getIdToken(). Both are caught and logged, so the activity stays open for another
     * try.
     */
    public final void handleSignInResult(Task<A3LSignInAccount> completedTask) {
        completedTask.addOnCompleteListener(new OnCompleteListener<A3LSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<A3LSignInAccount> task) {
                try {
                    A3LSignInAccount account = task.getResult();
                    Log.e("DTT3", "tokenId received");
                    signInWithToken(SignIn.this, account.getIdToken());
                } catch (Exception e) {
                    Log.e("DTT", "signInResult:failed code=" + e.getMessage());
                }
            }
        });
    }
    /**
     * Static accessor for the activity's FirebaseAuth field, used by the sign-out listener.
     */
    public static FirebaseAuth getAuth(SignIn signIn) {
        return signIn.firebaseAuth;
    }
    /**
     * Static entry point that forwards the ID token to the instance method signInWithCredential.
     */
    public static void signInWithToken(final SignIn signIn, String idToken) {
        signIn.signInWithCredential(idToken);
    }

    /**
     * Turns the ID token into a Google credential with no access token and signs into Firebase;
     * the result is handled on this activity's lifecycle.
     */
    public final void signInWithCredential(final String idToken) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(SignIn.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {

                            Log.e("TAP4", "id");

                            final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                            String RevenueCatUserId = firebaseAuth.getUid();

                            // Purchases logIn runs only when its current app user ID differs from
                            // the Firebase UID, so the same user is not logged in again on each
                            // sign-in.
                            if (!Purchases.getSharedInstance().getAppUserID().equals(RevenueCatUserId)) {
                                Purchases.getSharedInstance().logIn(RevenueCatUserId,
                                        new LogInCallback() {
                                            @Override
                                            public void onReceived(@NotNull CustomerInfo customerInfo, boolean created) {
                                            }

                                            @Override
                                            public void onError(@NotNull PurchasesError error) {

                                            }
                                        });

                                if (firebaseUser != null) {
                                    String email = firebaseUser.getEmail();
                                    Map<String, String> attributes = new HashMap<>();
                                    // The email goes to Purchases as the "$email" subscriber
                                    // attribute, only when a Firebase user exists.
                                    attributes.put("$email", email);
                                    Purchases.getSharedInstance().setAttributes(attributes);
                                }
                            }

                            // The screen closes only on success; on failure it stays open with the
                            // sign-in button still available.
                            SignIn.this.finish();
                            Log.e("DTT3", "finish");
                        } else {
                            Log.e("DTT3", "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    /**
     * Shows a dialog that the user cannot dismiss by tapping outside; only the Delete button
     * changes anything, and Cancel just closes it.
     */
    public void confirmDeleteAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.delete_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                                DatabaseReference userRef = database.
                                        getReference("users/" + mAuth.getUid());
                                // The user's whole node is removed first; the expireDate write and
                                // the grade points that follow are then issued under the same
                                // emptied path.
                                userRef.removeValue();
                                DatabaseReference dbRefExpire = database.
                                        getReference("users/" + mAuth.getUid() +
                                                "/expireDate");
                                // GlobalVar.lastSync is stored as the expire date of the deleted
                                // account; the user stays signed in afterwards.
                                dbRefExpire.setValue(GlobalVar.lastSync);

                                saveGradeSettingPoints();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
        // Create the AlertDialog object and show it
        final AlertDialog alert3 = builder.create();
        alert3.show();
    }
    public void saveGradeSettingPoints() {
        // All four default points are written under users/<uid>/settings/gradeSettingPoints.
        DatabaseReference gradeRef = FirebaseDatabase.getInstance().getReference("users/" +
                firebaseAuth.getUid() + "/settings/gradeSettingPoints");
        Map<String, Object> gradePointsUpdate = new HashMap<String, Object>();
        String key;
        // Thresholds pair with the colors by index: 85 gets the first green, 70 the yellow-green,
        // 60 the amber and 40 the orange.
        double[] pointsColor = new double[] {85, 70, 60, 40};
        String[] pointsColorString = new String[]{Integer.toHexString(Color.rgb(61, 142, 37)),
                Integer.toHexString(Color.rgb(170, 180, 43)), Integer.toHexString(Color.rgb(255, 193, 0)),
                Integer.toHexString(Color.rgb(255, 152, 0))};
        int j = 0;
        while(j < 4){
            // push().getKey() creates a unique child key on the client without writing anything;
            // the actual write happens in updateChildren below.
            key = gradeRef.push().getKey();
            gradePointsUpdate.put(key + "/points", pointsColor[j]);
            // Color.rgb always sets alpha to 255, so toHexString always gives eight digits and
            // substring(2, 8) drops the alpha byte. For example, rgb(61, 142, 37) is 0xFF3D8E25,
            // which gives "ff3d8e25" and then "3d8e25". The database and the Discount in memory
            // store the color without "#".
            gradePointsUpdate.put(key + "/color", pointsColorString[j].substring(2, 8));
            Discount discount = new Discount(key, pointsColor[j],
                    pointsColorString[j].substring(2, 8));
            // Each default is appended to GlobalVar.reportList; existing entries in the list are
            // not cleared first.
            GlobalVar.reportList.add(discount);
            j++;
        }
        // One multi-path update writes all eight fields (points and color for four keys) together.
        gradeRef.updateChildren(gradePointsUpdate);

    }
}
