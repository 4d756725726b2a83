/*
 * Tests the screens that the bundled engines drive around the recordings. It covers how often the
 * overlay permission is requested, the splash's first start with and without another recorder app
 * installed, and what each drawer row and menu item of HomePageActivity starts. It also covers the
 * order in which back undoes the drawer, the tab and the search before leaving. Each test marks
 * permissions as granted at the splash. The tests read started activities from Robolectric's queue
 * and empty it before the action under test.
 */
package com.ralrovo.acr.activities;

import static com.ralrovo.acr.Recordings.grantAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrovo.acr.R;
import com.ralrovo.acr.engine.TransLaunchFullAdsActivity;
import com.ralrovo.acr.fragments.OtherAppFragment;
import com.ralrovo.acr.utils.Prefs;

import engine.app.server.v2.DataHubPreference;
import engine.app.server.v2.Slave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The jobs the ad and caller-ID engines serve around the app's own code (issue 6 J2-J4): the
 * overlay request, the first start (conditions, other recorder apps), the drawer and menu rows,
 * and leaving by back.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineMenuTest {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.ralrovo.acr";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantedAtSplash() {
        // Only the preference that the splash checks; home() grants the runtime permissions.
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms of real time, then runs the main looper's due tasks without
        // moving its clock, for up to about 5 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void drainStarted() {
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue.
        while (nextStarted() != null) {
        }
    }

    private HomePageActivity home() {
        // The overlay right is given first, so startup has no reason to open the overlay settings.
        // drainStarted still clears anything else that startup launched.
        ShadowSettings.setCanDrawOverlays(true);
        grantAll(app);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        drainStarted();
        return home;
    }

    @Test
    public void overlayPermissionIsAskedOnFiveStartsOnly() {
        ShadowSettings.setCanDrawOverlays(false);
        // The counter starts at 4. The loop's first build is therefore the fifth start, which is
        // expected to ask, and the second build is the sixth, which must not.
        new DataHubPreference(app).setOverlayRequestCount(4);
        int asked = 0;
        for (int start = 5; start <= 6; start++) {
            Robolectric.buildActivity(HomePageActivity.class).setup();
            // Reads every intent that the build started, so the other starts are drained along the
            // way.
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())) {
                    assertEquals(Uri.parse("package:com.ralrovo.acr"), i.getData());
                    assertEquals("asked on the fifth start only", 5, start);
                    asked++;
                }
            }
        }
        assertEquals(1, asked);
    }

    @Test
    public void firstStartTapAcceptsConditionsThenLogoPath() throws Exception {
        // No other recorder app on the phone: the scan only says so.
        SplashActivityV3 first = Robolectric.buildActivity(SplashActivityV3.class).setup().get();
        // await keeps the looper running until the toast that ends the other-apps scan is the
        // latest toast.
        await(() -> app.getString(R.string.scan_complete_toast).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no other app found, no OtherAppFragment dialog is added.
        assertNull(first.getSupportFragmentManager().findFragmentByTag(OtherAppFragment.class.getName()));
        View start = first.findViewById(R.id.layoutStart);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView).getVisibility());
        drainStarted();

        // The tap accepts the conditions and moves on at once, without waiting for the splash's
        // timer.
        start.performClick();
        assertEquals(TransLaunchFullAdsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // On the start after acceptance the logo replaces the image, the start button and the
        // conditions, and the splash moves on by itself within 10 s.
        SplashActivityV3 second = Robolectric.buildActivity(SplashActivityV3.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, second.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.Logo).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.layoutStart).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.layout_tnc).getVisibility());
        assertNull(second.getSupportFragmentManager().findFragmentByTag(OtherAppFragment.class.getName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(TransLaunchFullAdsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstStartListsOtherRecorderAppsAndUninstallsOne() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.otherrecorder";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other Call Recorder";
        // Both permissions are granted to the package and registered as dangerous below, so the
        // package looks like another recorder app to the splash's scan.
        other.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        other.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(other);
        for (String name : other.requestedPermissions) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = name;
            permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        }

        ActivityController<SplashActivityV3> controller = Robolectric.buildActivity(SplashActivityV3.class).setup();
        SplashActivityV3 splash = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager()
                .findFragmentByTag(OtherAppFragment.class.getName());
        RecyclerView list = dialog.requireView().findViewById(R.id.other_app_recycler_view);
        // Waits until the adapter holds exactly the one installed app.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.ll_container).getVisibility());

        // A RecyclerView creates no rows until it is measured and laid out, so a pass at phone
        // size is forced.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("Other Call Recorder", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        drainStarted();
        // Uninstall starts the system's delete prompt for that package.
        row.findViewById(R.id.btn_uninstall).performClick();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.otherrecorder"), uninstall.getData());

        // Back from the prompt, the list is rebuilt; the old row's buttons have no position.
        RecyclerView.Adapter<?> before = list.getAdapter();
        // Pausing and resuming the splash, as happens when the prompt closes, makes it rebuild the
        // list's adapter.
        controller.pause().resume();
        await(() -> list.getAdapter() != before);
        // Both clicks on the row from before the rebuild must start nothing.
        row.findViewById(R.id.btn_uninstall).performClick();
        row.findViewById(R.id.btn_disable).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void drawerAndMenuRowsReachTheirPages() {
        HomePageActivity home = home();
        assertNull(ShadowDialog.getLatestDialog()); // no update or permission prompt

        home.findViewById(R.id.layoutshare).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_PAGE));

        home.findViewById(R.id.layoutRate).performClick();
        assertEquals(Uri.parse(STORE_PAGE), nextStarted().getData());
        // The like item in the toolbar opens the same store page as the rate row in the drawer.
        shadowOf(home).clickMenuItem(R.id.action_like);
        assertEquals(Uri.parse(STORE_PAGE), nextStarted().getData());

        home.findViewById(R.id.layoutFreeApp).performClick();
        Intent more = nextStarted();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Only the start of the store address is checked, not a particular app.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps"));

        home.findViewById(R.id.layoutFeedback).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Feedback opens a mail composer through a mailto address.
        assertEquals("mailto", mail.getData().getScheme());

        // Nothing is for sale here: the in-app page only says so, and the app stays unpaid.
        home.findViewById(R.id.layoutRemoveAds).performClick();
        assertNothingForSale(home);
        shadowOf(home).clickMenuItem(R.id.action_pro);
        assertNothingForSale(home);

        // The drawer shows the version as "Ver." and the about dialog shows it as "Version".
        assertEquals("Ver. 1.0", ((TextView) home.findViewById(R.id.tv_version)).getText().toString());
        home.findViewById(R.id.layoutAboutUs).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }

    /**
     * Checks that the latest dialog is the page saying nothing can be bought and that its positive
     * button closes it without starting anything. It also checks that the purchase state stays
     * unpaid and that ads stay allowed.
     */
    private void assertNothingForSale(HomePageActivity home) {
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals("Nothing can be bought here.", shadowOf(page).getMessage().toString());
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
        assertNull(nextStarted());
        assertFalse(Slave.hasPurchased(home) || Slave.isPremium(home));
        assertTrue(home.isAdsAllowed());
    }

    @Test
    public void backClosesDrawerThenFirstTabThenSearchThenLeaves() {
        HomePageActivity home = home();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ViewPager pager = home.findViewById(R.id.viewpager);

        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(Gravity.START, false);
        home.onBackPressed();
        // Closing animates: 60 frames of 16 ms, about a second, with computeScroll driving the
        // drawer's settle, let it finish.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());

        pager.setCurrentItem(2);
        // With the drawer closed, back on any tab other than the first returns to the first tab
        // instead of leaving.
        home.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        assertNotNull(search);
        search.expandActionView();
        // An expanded search view is collapsed before back can leave.
        home.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertFalse(home.isFinishing());

        // Back finishes the activity only when the drawer, the tab and the search are all at rest.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
