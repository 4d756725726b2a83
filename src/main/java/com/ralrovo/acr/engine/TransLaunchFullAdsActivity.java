/*
 * Passes the launch on to HomePageActivity and then finishes, so this screen does not stay on the
 * back stack.
 */
package com.ralrovo.acr.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrovo.acr.activities.HomePageActivity;

/**
 * The screen after the splash. It has no layout and shows no ad: it hands every extra it was
 * given on to HomePageActivity and closes.
 */
public class TransLaunchFullAdsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, HomePageActivity.class);
        // Copies every extra of the incoming intent, so from_splash and the launch pair reach the
        // home page unchanged.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
