package com.ralrovo.acr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.utils.Prefs;

/**
 * Asks to confirm a change of the contact record option. Confirm answers RESULT_OK; cancel and
 * back answer RESULT_CANCELED. With an "ignore" extra the contact list can be edited from here.
 */
public class ShowChangeSettingActivity extends BaseActivity {
    private TextView subTypeText;

    private void onConfirmClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onSelectContactsClick(View v) {
        startActivity(new Intent(this, SelectedContactActivity.class)
                .putExtra("isIgnored", getIntent().getBooleanExtra("ignore", false)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_change_setting);
        TextView typeText = findViewById(R.id.tv_type);
        subTypeText = findViewById(R.id.tv_sub_type);
        typeText.setText(getIntent().getStringExtra("type"));
        subTypeText.setText(getIntent().getStringExtra("sub_type"));
        View selectContactsButton = findViewById(R.id.btn_select_contacts);
        // Only the selected and ignored options carry "ignore"; "all calls" has no list to edit.
        selectContactsButton.setVisibility(getIntent().hasExtra("ignore") ? View.VISIBLE : View.GONE);
        selectContactsButton.setOnClickListener(v -> onSelectContactsClick(v));
        findViewById(R.id.btn_confirm).setOnClickListener(v -> onConfirmClick(v));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClick(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The summary may have changed in SelectedContactActivity.
        if (getIntent().hasExtra("ignore")) {
            String key = getIntent().getBooleanExtra("ignore", false) ? "PREF_IGNORED_CONTACT_TXT" : "PREF_SELECTED_CONTACT_TXT";
            subTypeText.setText(Prefs.getString(this, key, getIntent().getStringExtra("sub_type")));
        }
    }
}
