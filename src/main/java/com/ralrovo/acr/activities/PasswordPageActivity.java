package com.ralrovo.acr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.PassRecoveryFragment;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.Prefs;

/**
 * The password lock. The splash starts it with its launch extras, which are handed on to the home
 * page once the password matches; BaseActivity.onRestart starts it without extras, and then it only
 * closes to show the screen below again.
 */
public class PasswordPageActivity extends BaseActivity {
    private EditText passwordInput;
    /**
     * Set once "forgot" is tapped; it then owns the options menu.
     */
    private PassRecoveryFragment recoveryFragment;

    private void onUnlockClick(View v) {
        if (!passwordInput.getText().toString().equals(Prefs.getString(this, "PREF_SAVE_PASSWORD", ""))) {
            passwordInput.setError(getString(R.string.password_wrong));
            return;
        }
        hideKeyBoard(passwordInput);
        if (getIntent().getExtras() != null) {
            startActivity(new Intent(this, AppUtils.getHomePageClass(this)).putExtras(getIntent().getExtras()));
        }
        finish();
    }

    /**
     * Replaces the password field with the security question; a right answer opens
     * ChangePasswordActivity.
     */
    private void onForgotClick(View v) {
        hideKeyBoard(passwordInput);
        findViewById(R.id.ll_password).setVisibility(View.GONE);
        recoveryFragment = new PassRecoveryFragment(this);
        ((FrameLayout) findViewById(R.id.fl_recovery)).addView(recoveryFragment.createView(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_page);
        passwordInput = findViewById(R.id.et_password);
        findViewById(R.id.btn_unlock).setOnClickListener(v -> onUnlockClick(v));
        View forgotText = findViewById(R.id.tv_forgot);
        // Recovery needs the question and answer that PassRecoveryFragment saves with this flag.
        forgotText.setVisibility(Prefs.getBoolean(this, "PREF_PASSWORD_RECOVERY_ENABLE", false) ? View.VISIBLE : View.GONE);
        forgotText.setOnClickListener(v -> onForgotClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (recoveryFragment != null) {
            recoveryFragment.onCreateMenu(menu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (recoveryFragment != null && recoveryFragment.onMenuItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back leaves the app instead of uncovering the locked screen below.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
