// Stand-in for the ad engine's preferences; keeps the overlay request count.
package engine.app.server.v2;

import android.content.Context;
import android.content.SharedPreferences;

public class DataHubPreference {
    private final SharedPreferences prefs;

    public DataHubPreference(Context context) {
        prefs = context.getSharedPreferences("datahub_prefs", Context.MODE_PRIVATE);
    }

    public int getOverlayRequestCount() {
        return prefs.getInt("overlay_request_count", 0);
    }

    public void setOverlayRequestCount(int count) {
        prefs.edit().putInt("overlay_request_count", count).apply();
    }
}
