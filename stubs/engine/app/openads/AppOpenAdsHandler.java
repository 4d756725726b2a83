// Stand-in for the ad engine's app-open ads; the app clears the flag before leaving for
// another app so that no app-open ad shows on its return.
package engine.app.openads;

public class AppOpenAdsHandler {
    public static boolean showAppOpenAd = true;
}
