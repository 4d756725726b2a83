package com.ralrovo.acr.activities;

import android.os.Bundle;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment. The up arrow is handled by BaseActivity like back.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setting_container, new SettingsFragment())
                    .commit();
        }
    }
}
