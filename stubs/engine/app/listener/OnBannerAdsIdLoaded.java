// Stand-in for the ad engine's banner result listener.
package engine.app.listener;

public interface OnBannerAdsIdLoaded {
    void onBannerAdLoaded();

    void onBannerAdFailed();
}
