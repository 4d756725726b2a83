/*
 * Checks where the splash sends each kind of user. Every test grants all permissions, launches
 * SplashActivityV3 with the launcher intent and sets the preferences that steer it. With
 * permissions granted and not a first time, the user goes after a wait through
 * TransLaunchFullAdsActivity to the four-tab home page. A first-time user must tap start, and
 * missing permissions or the password setting lead to their own screens. nextScreen checks the
 * extras and the stored home-page preference wherever the after-splash screen is reached.
 */
package com.ralrovo.acr;

import static com.ralrovo.acr.Recordings.grantAll;
import static com.ralrovo.acr.Recordings.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.PasswordPageActivity;
import com.ralrovo.acr.activities.SplashActivityV3;
import com.ralrovo.acr.engine.AppMapperConstant;
import com.ralrovo.acr.engine.TransLaunchFullAdsActivity;
import com.ralrovo.acr.permission.PermissionActivity;
import com.ralrovo.acr.utils.Prefs;

import engine.app.fcm.GCMPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J0: the launcher's splash goes on through TransLaunchFullAdsActivity to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These are the runtime permissions only; the splash also reads PREF_GRANT_PERMISSIONS,
        // which each test sets itself.
        grantAll(app);
    }

    private SplashActivityV3 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the whole create, start and resume path, so only looper time is left before
        // the splash moves on.
        return Robolectric.buildActivity(SplashActivityV3.class, launcher).setup().get();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The intent the splash started, checked to be the after-splash screen with its extras. */
    private Intent nextScreen() {
        Intent next = next(app, TransLaunchFullAdsActivity.class);
        assertTrue(next.getBooleanExtra("from_splash", false));
        AppMapperConstant pair = AppMapperConstant.getInstance();
        assertEquals(pair.launchExtraValue, next.getStringExtra(pair.launchExtraKey));
        // The splash also stores the class of the screen it sent the user to.
        assertEquals(TransLaunchFullAdsActivity.class.getName(),
                Prefs.getString(app, "PREF_HOME_PAGE_ACTIVITY", null));
        return next;
    }

    @Test
    public void returningUserGoesOnToTheTabs() {
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
        new GCMPreferences(app).setFirstTime(false);

        SplashActivityV3 splash = launch();
        // Ten seconds of looper time cover the splash's wait before it moves on.
        idle(10);
        Intent next = nextScreen();
        assertTrue(splash.isFinishing());

        // No looper time is needed, because the forwarding activity starts HomePageActivity inside
        // onCreate.
        Robolectric.buildActivity(TransLaunchFullAdsActivity.class, next).setup();
        Intent home = next(app, HomePageActivity.class);
        // from_splash survives this hop because TransLaunchFullAdsActivity copies every extra.
        assertTrue(home.getBooleanExtra("from_splash", false));

        HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class, home).setup().get();
        idle(1);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"All", "Favourite", "Incoming", "Outgoing"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }

    @Test
    public void firstTimeUserGoesOnWithATapOnStart() {
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);

        SplashActivityV3 splash = launch();
        idle(10);
        // Without setFirstTime(false) the splash waits for the user: nothing is started even after
        // ten seconds.
        assertNull(shadowOf(app).getNextStartedActivity());
        View start = splash.findViewById(R.id.layoutStart);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        nextScreen();
        // The tap also clears the first-time flag, so the next launch takes the path of a
        // returning user.
        assertFalse(new GCMPreferences(app).isFirstTime());
    }

    @Test
    public void splashAsksForPermissionsOrThePassword() {
        launch();
        // Without PREF_GRANT_PERMISSIONS the permission screen is started during setup, before any
        // looper time passes. next removes it from the queue, so the check after the second launch
        // sees only that launch's start.
        next(app, PermissionActivity.class);

        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
        Prefs.putBoolean(app, "PREF_SHOW_PASSWORD", true);
        new GCMPreferences(app).setFirstTime(false);
        launch();
        idle(10);
        // With the password setting on, the password page comes before the tabs and carries
        // from_splash as well.
        Intent next = next(app, PasswordPageActivity.class);
        assertTrue(next.getBooleanExtra("from_splash", false));
    }
}
