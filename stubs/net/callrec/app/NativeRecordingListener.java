// Stand-in for the native call-recording library's listener: a() recording started,
// b() recording stopped, c() this source failed, try the next one.
package net.callrec.app;

public interface NativeRecordingListener {
    void a();

    void b();

    void c();
}
