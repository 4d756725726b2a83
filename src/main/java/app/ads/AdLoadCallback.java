package app.ads;

/**
 * Result of an ad load: onLoaded/onFailed with the ad and the error message, onSuccess/onFailure
 * with the error code.
 */
public interface AdLoadCallback {
    void onLoaded(Object ad);

    void onFailed(String message);

    void onSuccess();

    void onFailure(int errorCode);
}
