// Stand-in for the native call-recording library. No native recording exists here: a start
// reports on the main looper that this source failed, so the caller tries its next source.
package net.callrec.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class NativeCallRecService {
    private NativeRecordingListener listener;

    public void b(NativeRecordingListener listener) {
        this.listener = listener;
    }

    /** Starts recording with the settings in the bundle (keys from ProcessingBase.IntentKey). */
    public void d(Bundle bundle) {
        final NativeRecordingListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(l::c);
        }
    }

    /** Stops recording. */
    public void c() {
    }
}
