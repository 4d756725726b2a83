// Stand-in for the Google ads SDK's full-screen ad callback.
package com.google.android.gms.ads;

/**
 * Only two of the SDK's callbacks exist here; the SDK's class also has failed-to-show, click and
 * impression callbacks.
 */
public class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
