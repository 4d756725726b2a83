package com.ralrovo.acr.activities;

import android.os.Bundle;

import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.MobileLocationFragment;

/**
 * Hosts the number lookup. Its action bar carries the fragment's menu, and the base class
 * shows the progress dialog the fragment asks for.
 */
public class MobileLocatorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MobileLocationFragment())
                    .commit();
        }
    }
}
