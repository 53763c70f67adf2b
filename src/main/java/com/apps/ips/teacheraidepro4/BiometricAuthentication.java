/*
 * Blocks the screen until the user passes a biometric check. onCreate builds a toolbar and a
 * centred message with hidden Try Again and Cancel controls, then shows a BiometricPrompt right
 * away. On success the activity sets RESULT_OK and finishes. On any error, a handler bound to the
 * main thread reveals the two controls: Try Again shows the same prompt again, and Cancel calls
 * finishAffinity. Back presses are ignored. A single-thread executor created in onCreate runs the
 * prompt callbacks and is shut down in onDestroy.
 */
package com.apps.ips.teacheraidepro4;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricAuthentication extends AppCompatActivity {

    public int padding;
    public float scale;
    public BiometricPrompt biometricPrompt;
    private ExecutorService biometricExecutor;

    /**
     * Moves the toolbar below the status bar by using the status-bar inset as its top margin; the
     * navigation-bar inset is only logged. Returning CONSUMED keeps the insets from being passed
     * on to child views.
     */
    private static WindowInsetsCompat applyTopInset(View toolbarView, WindowInsetsCompat insets) {
        Insets top = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4",top.top+"");
        Log.e("TAP4",bottom.bottom+"");
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbarView.getLayoutParams();
        mlp.topMargin = top.top;
        toolbarView.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Overridden without calling super, so Back cannot close the screen; the user must
     * authenticate or press Cancel.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (biometricExecutor != null) {
            biometricExecutor.shutdown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras with a "scale" float. Padding is five times the scale,
        // truncated: scale 1.5 gives 7.5, which becomes 7 px.
        scale = getIntent().getExtras().getFloat("scale");
        padding = (int) (scale * 5);

        LinearLayout biometricLayout = new LinearLayout(this);
        biometricLayout.setOrientation(LinearLayout.VERTICAL);
        biometricLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.TAPLightGray));

        Toolbar biometricToolbar = new Toolbar(this);

        setSupportActionBar(biometricToolbar);
        ViewCompat.setOnApplyWindowInsetsListener(biometricToolbar, BiometricAuthentication::applyTopInset);
        biometricToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.TAPLightGray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.biometric_authentication));

        biometricLayout.addView(biometricToolbar);

        // Only the light-mode value adds the light-status-bar flag, so the icons turn dark against
        // the light gray bar; other modes keep the current flags.
        int nightMask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Dark status bar icons in light mode
        switch (nightMask) {
            case Configuration.UI_MODE_NIGHT_NO:
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                break;
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(BiometricAuthentication.this, R.color.TAPLightGray));

        LinearLayout innerBiometricLayout = new LinearLayout(this);
        innerBiometricLayout.setOrientation(LinearLayout.VERTICAL);
        innerBiometricLayout.setGravity(Gravity.CENTER);

        TextView biometricMessage = new TextView(this);
        biometricMessage.setText(getString(R.string.security_authentication));
        biometricMessage.setTextColor(ContextCompat.getColor(this, R.color.TAPTextColor));
        biometricMessage.setTextSize(18);
        biometricMessage.setGravity(Gravity.CENTER);
        // The bottom padding is four times the base, so with a padding of 10 the message sits 40
        // px above the buttons.
        biometricMessage.setPadding(padding, padding, padding, padding * 4);

        TextView tryBiometricAgainButton = new TextView(this);
        tryBiometricAgainButton.setTextColor(Color.rgb(30, 30, 30));
        tryBiometricAgainButton.setTextSize(20);
        tryBiometricAgainButton.setText(getString(R.string.try_again).toUpperCase());
        tryBiometricAgainButton.setTextColor(ContextCompat.getColor(this, R.color.TAPAccent));
        tryBiometricAgainButton.setGravity(Gravity.CENTER);
        tryBiometricAgainButton.setPadding(padding, padding * 2, padding, padding * 2);
        tryBiometricAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.biometric_login))
                        .setSubtitle(getString(R.string.security_authentication))
                        .setConfirmationRequired(true)
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build();

                // Uses the same biometricPrompt, so a retry reaches the same callbacks as the
                // first attempt.
                biometricPrompt.authenticate(promptInfo);
            }
        });
        TextView cancelBiometricButton = new TextView(this);
        cancelBiometricButton.setTextColor(Color.rgb(30, 30, 30));
        cancelBiometricButton.setTextSize(20);
        cancelBiometricButton.setText(getString(R.string.cancel).toUpperCase());
        cancelBiometricButton.setTextColor(ContextCompat.getColor(BiometricAuthentication.this, R.color.TAPAccentRed));
        cancelBiometricButton.setGravity(Gravity.CENTER);
        cancelBiometricButton.setPadding(padding, padding * 2, padding, padding * 2);
        cancelBiometricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes this activity and the ones below it in the task that share its
                // affinity.
                finishAffinity();
            }
        });

        innerBiometricLayout.addView(biometricMessage);
        innerBiometricLayout.addView(tryBiometricAgainButton);
        innerBiometricLayout.addView(cancelBiometricButton);

        biometricLayout.addView(innerBiometricLayout);

        // Both controls stay hidden until onAuthenticationError makes them visible.
        tryBiometricAgainButton.setVisibility(View.GONE);
        cancelBiometricButton.setVisibility(View.GONE);

        // Created during onCreate on the main thread, so it posts to the main looper; view changes
        // from the callbacks go through it.
        Handler biometricHandler = new Handler();
        // One thread runs the prompt callbacks one at a time; onDestroy shuts it down.
        biometricExecutor = Executors.newSingleThreadExecutor();
        biometricPrompt = new BiometricPrompt(this, biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, final CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Callbacks arrive on the executor thread; update views on the UI thread
                biometricHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any error, including dismissing the prompt or pressing its Cancel
                        // button, reveals the retry controls.
                        tryBiometricAgainButton.setVisibility(View.VISIBLE);
                        cancelBiometricButton.setVisibility(View.VISIBLE);

                    }
                });
            }

            // A rejected attempt leaves the prompt open for another try, so no controls are shown
            // here.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
        // The layout is set before the prompt opens, so it is already in place behind the prompt
        // and when the prompt is dismissed.
        setContentView(biometricLayout);
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login))
                .setSubtitle(getString(R.string.security_authentication))
                .setConfirmationRequired(true)
                .setDeviceCredentialAllowed(false)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        // The prompt opens as soon as the screen is created, with no user action needed.
        biometricPrompt.authenticate(promptInfo);
    }
}
