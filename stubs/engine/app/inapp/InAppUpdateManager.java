// Stand-in for the ad engine's in-app update check: no update is ever offered.
package engine.app.inapp;

import android.app.Activity;

import engine.app.listener.InAppUpdateListener;

public class InAppUpdateManager {

    public InAppUpdateManager(Activity activity) {
    }

    public void checkForAppUpdate(InAppUpdateListener listener) {
        listener.onUpdateNotAvailable();
    }

    public void resumeAppUpdate() {
    }

    public void cancelAppUpdate() {
    }
}
