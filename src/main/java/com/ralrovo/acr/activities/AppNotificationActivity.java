package com.ralrovo.acr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the "recording done" notification. It has no layout: it restarts the app from the
 * splash screen with the notification's extras, which the splash hands on to the home page.
 */
public class AppNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SplashActivityV3.class);
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
