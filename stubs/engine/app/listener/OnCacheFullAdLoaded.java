// Stand-in for the ad engine's full-screen ad caching listener.
package engine.app.listener;

public interface OnCacheFullAdLoaded {
    void onCacheFullAd();

    void onCacheFullAdFailed();
}
