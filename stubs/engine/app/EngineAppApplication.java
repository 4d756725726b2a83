// Stand-in for the ad and billing engine's Application base class.
package engine.app;

import android.app.Application;

import engine.app.server.v2.Slave;

public class EngineAppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Slave.m3 = "https://play.google.com/store/apps/details?id=" + getPackageName();
    }
}
