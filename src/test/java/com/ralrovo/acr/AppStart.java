/*
 * Follows the real launch chain. It starts the manifest's launcher activity, then each activity
 * that the current screen starts, giving every screen up to 15 steps of one second of looper time
 * to start the next. A screen that starts nothing in that time is taken as the last one. Its
 * visible texts are printed and its drawn window is saved as a PNG.
 */
package com.ralrovo.acr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would: the manifest's launcher activity in the real application,
 * then each activity it starts, until nothing moves on for 15 s of looper time. Prints the
 * activities and the visible texts, and writes target/last-screen.png. Run it with
 * `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity last = null;
        while (next != null) {
            // An explicit intent names its class; an implicit one is resolved through the package
            // manager to the activity that matches it.
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            System.out.println("activity: " + name);
            // setup runs create, start and resume, so the screen's startup code runs here and any
            // work it posts waits for looper time.
            last = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            next = null;
            for (int second = 0; second < 15 && next == null; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // getNextStartedActivity removes the intent it returns, so each started screen is
                // followed only once.
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        View root = last.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden parent skips its whole subtree; empty
        // texts are skipped too.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
