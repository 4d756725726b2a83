// Stand-in for the ad engine's messaging preferences: the first-launch flag and the
// terms-and-conditions status.
package engine.app.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMPreferences {
    private final SharedPreferences prefs;

    public GCMPreferences(Context context) {
        prefs = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
    }

    public boolean isFirstTime() {
        return prefs.getBoolean("first_time", true);
    }

    public void setFirstTime(boolean firstTime) {
        prefs.edit().putBoolean("first_time", firstTime).apply();
    }

    public String getTncStatus() {
        return "true";
    }
}
