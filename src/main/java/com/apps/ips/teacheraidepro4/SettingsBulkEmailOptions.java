package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import base.BaseActivity;

/**
 * Bulk e-mail options: the sender's own address (prefs "UserDB" GmailUserName), which
 * BulkMessaging puts in the To field while the recipients go to CC or BCC.
 */
public class SettingsBulkEmailOptions extends BaseActivity {
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public float scale;
    public String deviceType;
    public String market;

    public TextInputEditText emailInput;

    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        int padding = (int) (scale * 5);

        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));

        Toolbar topBar = new Toolbar(this);
        setSupportActionBar(topBar);
        topBar.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.bulkEmails));
        ViewCompat.setOnApplyWindowInsetsListener(topBar, SettingsBulkEmailOptions::applyTopInset);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.light_gray));
        layout.addView(topBar);

        TextInputLayout emailInputLayout = new TextInputLayout(this);
        emailInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        emailInputLayout.setHint(getString(R.string.bulk_email_sender_address));
        emailInputLayout.setPadding(padding * 4, padding * 3, padding * 4, padding);

        emailInput = new TextInputEditText(this);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(prefs.getString("GmailUserName", ""));
        // Saved as typed, so every way of leaving the screen keeps it.
        emailInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                prefsEditor.putString("GmailUserName", s.toString().trim());
                prefsEditor.commit();
            }
        });
        emailInputLayout.addView(emailInput);
        layout.addView(emailInputLayout);

        setContentView(layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
