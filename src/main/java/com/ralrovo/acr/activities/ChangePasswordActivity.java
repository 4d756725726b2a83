package com.ralrovo.acr.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.enums.FragmentTypes;
import com.ralrovo.acr.fragments.PassRecoveryFragment;
import com.ralrovo.acr.utils.Prefs;

/**
 * Sets a new password (entered twice), then hosts PassRecoveryFragment to set the security
 * question and answer; that fragment closes this screen once they are saved.
 */
public class ChangePasswordActivity extends BaseActivity {
    private EditText newPasswordInput, confirmPasswordInput;
    /**
     * Set once the password is saved; it then owns the options menu.
     */
    private PassRecoveryFragment recoveryFragment;

    /**
     * Nothing is saved unless both fields are equal and not empty.
     */
    private void savePassword() {
        String password = newPasswordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            newPasswordInput.setError(getString(R.string.password_empty));
            newPasswordInput.requestFocus();
            return;
        }
        if (!password.equals(confirmPasswordInput.getText().toString())) {
            confirmPasswordInput.setError(getString(R.string.password_not_match));
            confirmPasswordInput.requestFocus();
            return;
        }
        Prefs.putString(this, "PREF_SAVE_PASSWORD", password);
        hideKeyBoard(confirmPasswordInput);
        findViewById(R.id.ll_password).setVisibility(View.GONE);
        recoveryFragment = new PassRecoveryFragment(this, FragmentTypes.SET_PASSWORD_RECOVERY);
        ((FrameLayout) findViewById(R.id.fl_recovery)).addView(recoveryFragment.createView(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        newPasswordInput = findViewById(R.id.et_new_password);
        confirmPasswordInput = findViewById(R.id.et_confirm_password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (recoveryFragment != null) {
            recoveryFragment.onCreateMenu(menu, getMenuInflater());
        } else {
            getMenuInflater().inflate(R.menu.cml_change_password, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (recoveryFragment != null) {
            if (recoveryFragment.onMenuItemSelected(item)) {
                return true;
            }
        } else if (item.getItemId() == R.id.menu_next) {
            savePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
