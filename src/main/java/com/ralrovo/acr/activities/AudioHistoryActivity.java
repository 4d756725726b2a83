package com.ralrovo.acr.activities;

import android.os.Bundle;

import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.AudioHistoryFragment;

/**
 * Hosts the voice memo list. Its action bar carries the list's selection action mode.
 */
public class AudioHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AudioHistoryFragment())
                    .commit();
        }
    }
}
