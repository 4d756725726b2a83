// Stand-in for the ad engine's ad-consent request: no consent form, the listener is called
// on the main looper.
package engine.app.gdpr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentRequestHandler {

    public interface ConsentListener {
        void onConsentDone();
    }

    public ConsentRequestHandler(Activity activity, ConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onConsentDone);
    }
}
