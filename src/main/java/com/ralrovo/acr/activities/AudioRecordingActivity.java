package com.ralrovo.acr.activities;

import android.os.Bundle;

import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.AudioRecordingFragment;

/**
 * Hosts the voice memo recorder.
 */
public class AudioRecordingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AudioRecordingFragment())
                    .commit();
        }
    }
}
