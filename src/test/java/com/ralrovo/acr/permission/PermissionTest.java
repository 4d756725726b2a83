/*
 * Robolectric tests drive the splash, permission and home activities through the permission and
 * language flows on one shadowed application. Each test sets grants or denials on the application
 * shadow before building an activity. It then inspects the intents the activity started, the
 * dialogs it showed and the preferences it wrote. answerPermissionDialog plays the system
 * permission prompt by answering with whatever the shadow grants at that moment, so grants must be
 * set before it is called. launcher supplies the app's own launch intent so the splash starts as
 * it would from the home screen.
 */
package com.ralrovo.acr.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.SplashActivityV3;
import com.ralrovo.acr.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Change language (J7) and grant permissions (J8). */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /** The runtime permissions the app asks for from API 33. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE,
            Manifest.permission.FOREGROUND_SERVICE};
    /**
     * Fetched again before every test; its shadow holds the granted permissions and the queues of
     * started activities and services that the assertions read.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launcher() {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // buildActivity would then get a null intent.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Answers the system permission dialog that the activity opened: granted for the permissions
     * the app holds, denied for the rest.
     */
    private IntentForResult answerPermissionDialog(Activity activity) {
        IntentForResult dialog;
        // The activity may start other activities before the prompt, so started-for-result intents
        // are drained until the request-permissions action appears; if the queue runs dry first,
        // dialog is null and reading its intent throws a NullPointerException.
        do {
            dialog = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction()));
        String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every prompt these tests answer must include the microphone permission.
        assertTrue(Arrays.asList(names).contains(Manifest.permission.RECORD_AUDIO));
        int[] results = new int[names.length];
        // checkSelfPermission yields PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), the same
        // codes the system dialog returns, so each answer follows the grants set earlier in the
        // test.
        for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
        // Replying with the very request intent lets the shadow match the result to the pending
        // request and deliver it to the activity.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Returned so a caller can check the request code the activity used.
        return dialog;
    }

    @Test
    public void firstStartAsksForPermissionsOnce() {
        // setup runs create, start and resume, so by the time it returns, the splash's first-start
        // check has already launched the permission screen.
        Activity splash = Robolectric.buildActivity(SplashActivityV3.class, launcher()).setup().get();
        IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(100, asked.requestCode);
        assertNull(splash.findViewById(R.id.layoutStart));

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, asked.intent).setup().get();
        permission.findViewById(R.id.btn_grant).performClick();
        // Grants are applied after the click but before answering, which works because
        // answerPermissionDialog reads them only when it builds the results.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Settings.canDrawOverlays is made to report true before the permission screen receives
        // its result.
        ShadowSettings.setCanDrawOverlays(true);
        answerPermissionDialog(permission);
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());

        // The permission screen's OK is passed back to the splash as the result of its request,
        // after which the start layout must be present.
        shadowOf(splash).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertNotNull(splash.findViewById(R.id.layoutStart));

        // Emptying the queue ensures the next assertion sees only what the second splash starts.
        while (shadowOf(splash).getNextStartedActivityForResult() != null) {
            // drops what this start opened
        }
        // A second splash on the same application keeps the preferences written above, so it must
        // open no permission screen and show the start layout at once.
        Activity next = Robolectric.buildActivity(SplashActivityV3.class, launcher()).setup().get();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertNotNull(next.findViewById(R.id.layoutStart));
    }

    @Test
    public void skipGoesOnOnlyWithThePermissions() {
        // The controller is kept so the activity can later be paused and resumed, as on a return
        // from system settings.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity permission = controller.get();
        // With nothing granted, skip only shows a toast and the screen stays open.
        permission.findViewById(R.id.btn_Skip).performClick();
        assertEquals("Please Allow Permission which is required!!", ShadowToast.getTextOfLatestToast());
        assertFalse(permission.isFinishing());

        // Granted in the app's settings, then back to this screen.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Pausing and resuming runs the same lifecycle steps as coming back to the screen, so
        // whatever the activity checks there sees the new grants.
        controller.pause().resume();
        permission.findViewById(R.id.btn_Skip).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());
        // The default of false means only a flag actually written as true passes.
        assertTrue(Prefs.getBoolean(app, "PREF_GRANT_PERMISSIONS", false));
    }

    @Test
    public void homeWithoutMicrophoneAsksAndDeniedShowsRequiredPermissions() {
        // Notifications allowed: otherwise their request comes first and Android cancels the second.
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Denying RECORD_AUDIO after the full grant leaves the microphone as the only missing
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The answer denies RECORD_AUDIO because checkSelfPermission now reports it as denied.
        assertEquals(100, answerPermissionDialog(home).requestCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Required Permissions", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work posted by the negative button before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void frenchFromTheDrawerRestartsTheAppInFrench() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The language item opens a list dialog; here it has 12 entries, with FRENCH at index 3.
        home.findViewById(R.id.layoutLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("FRENCH", list.getAdapter().getItem(3));
        assertEquals(app.getString(R.string.select_language),
                ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.tv_title)).getText().toString());

        shadowOf(dialog).clickOnItem(3);
        // Clicking index 3 saves 3 under the preference key as spelled, and the activity's
        // configuration locale switches to fr.
        assertEquals(3, Prefs.getInt(app, "PREF_LANGUAGE_POSTION", 0));
        assertEquals("fr", home.getResources().getConfiguration().locale.getLanguage());
        Intent restart;
        // Intents started earlier, including ones with no component, are skipped until one names
        // the splash; a null result means the splash was never restarted.
        do {
            restart = shadowOf(app).getNextStartedActivity();
        } while (restart != null && (restart.getComponent() == null
                || !SplashActivityV3.class.getName().equals(restart.getComponent().getClassName())));
        assertNotNull(restart);
        // With FLAG_ACTIVITY_CLEAR_TASK the restart replaces the whole task, so no screen in the
        // old language remains beneath it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
