package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad keywords, one comma-separated string kept in preferences; empty until set there.
 */
public class AdKeywords {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("ad_keywords", Context.MODE_PRIVATE);
        }
    }

    public static String getKeywords(Context context) {
        init(context);
        return prefs.getString("keywords", "");
    }
}
