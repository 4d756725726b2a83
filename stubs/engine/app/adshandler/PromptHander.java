// Stand-in for the ad engine's rate prompt: it opens the app's store page.
package engine.app.adshandler;

import android.app.Activity;

import engine.app.serviceprovider.Utils;

public class PromptHander {

    public void showRateDialog(boolean force, Activity activity) {
        new Utils().openPlayStore(activity);
    }
}
