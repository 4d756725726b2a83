/*
 * Robolectric tests of the privacy settings: which callers are recorded, the premium switches for
 * stealth and the lock, the password and its recovery question, and the lock screen shown on
 * launch and on return. setUp fakes the phone's contacts with a RoboCursor that
 * SelectedContactActivity lists. The filter is set through SettingActivity's radio buttons and the
 * ShowChangeSettingActivity screen they open for result, and the tests hand that result back by
 * hand. Whether a call is recorded is judged by running CallRecordService once and looking for
 * notification 1. Choices are read back from Prefs under their string keys.
 */
package com.ralrovo.acr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.engine.TransLaunchFullAdsActivity;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.services.CallRecordService;
import com.ralrovo.acr.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import engine.app.fcm.GCMPreferences;

/** Contact filter (J4), stealth mode (J5), password lock and recovery (J6). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The phone's contacts: Ann (saved with the country code) and Bob.
        RoboCursor phones = new RoboCursor();
        // Only the name and number columns are given, and the rows keep this order, so picker row
        // 0 is Ann and row 1 is Bob.
        phones.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        phones.setResults(new Object[][]{{"Ann", "+91 98765 43210"}, {"Bob", "9123456780"}});
        // Any query on Phone.CONTENT_URI returns this cursor.
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
    }

    /** Taps the rows at the given positions in SelectedContactActivity and saves. */
    private void pickContacts(Intent intent, int... rows) {
        SelectedContactActivity picker = Robolectric.buildActivity(SelectedContactActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_contacts);
        // Both contacts must be listed before any row is tapped.
        assertEquals(2, list.getAdapter().getCount());
        // A null view, with the row used as both position and id, is enough to pick a row here.
        for (int row : rows) list.performItemClick(null, row, row);
        picker.findViewById(R.id.btn_save).performClick();
        // Save finishes the picker, and SettingActivity then shows the picks.
        assertTrue(picker.isFinishing());
    }

    /** Confirms the screen SettingsFragment opened for result and hands the answer back to it. */
    private void confirm(Activity settings, IntentForResult asked, ActivityController<ShowChangeSettingActivity> screen) {
        // Guards that the for-result start really targets the confirm screen.
        assertEquals(ShowChangeSettingActivity.class.getName(), asked.intent.getComponent().getClassName());
        screen.get().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The result goes back to settings by hand, with no data, because Robolectric does not
        // deliver it itself.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /**
     * A call as OutgoingReceiver hands it to the service, answered and then ended; true when the
     * "recording done" notification (id 1) shows afterwards. From API 28 the receiver passes
     * "Private Number" (PhoneCallReceiver), so the number goes straight into the service's intent.
     */
    private boolean callIsRecorded(String number) {
        // The same number and call-type extras that OutgoingReceiver sets, always as an incoming
        // call.
        Intent call = new Intent(app, CallRecordService.class)
                .putExtra(OutgoingReceiver.numberExtraKey, number)
                .putExtra(OutgoingReceiver.callTypeExtraKey, OutgoingReceiver.incomingCallType);
        // startCommand passes no flags and start id 1, and destroy follows at once.
        Robolectric.buildService(CallRecordService.class, call).create().startCommand(0, 1).destroy();
        // A null notification 1 means the service did not record the call.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1) != null;
    }

    @Test
    public void onlySelectedContactIsRecorded() {
        // Row 0 is Ann.
        pickContacts(new Intent(app, SelectedContactActivity.class), 0);

        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Ann", ((TextView) settings.findViewById(R.id.tv_selected)).getText().toString());
        settings.findViewById(R.id.rbtn_record_selected).performClick();
        IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        ActivityController<ShowChangeSettingActivity> screen = Robolectric.buildActivity(ShowChangeSettingActivity.class, asked.intent).setup();
        // The confirm screen names the contact the choice applies to.
        assertEquals("Ann", ((TextView) screen.get().findViewById(R.id.tv_sub_type)).getText().toString());
        confirm(settings, asked, screen);
        // Stored mode values: 1 for recording only selected contacts, 2 for ignoring them, and 0
        // for recording everyone.
        assertEquals(1, Prefs.getInt(app, "PREF_CONTACT_RECORD_ID", 0));

        // Bob is not selected, so his call is not recorded.
        assertFalse(callIsRecorded("9123456780"));
        // Numbers match on their last ten digits without spaces.
        assertTrue(callIsRecorded("9876543210"));
    }

    @Test
    public void ignoredContactPickedFromTheConfirmScreenIsNotRecorded() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Ignore mode is chosen while no contacts are saved, so the picks are made from the
        // confirm screen.
        settings.findViewById(R.id.rbtn_record_non_selected).performClick();
        IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        ActivityController<ShowChangeSettingActivity> screen = Robolectric.buildActivity(ShowChangeSettingActivity.class, asked.intent).setup();

        screen.get().findViewById(R.id.btn_select_contacts).performClick();
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        // isIgnored set to true tells the picker that it is choosing contacts to skip.
        assertTrue(pick.getBooleanExtra("isIgnored", false));
        pickContacts(pick, 1);
        // The screen goes through stop and restart, and Bob shows on it only after it resumes.
        screen.pause().stop().restart().start().resume();
        assertEquals("Bob", ((TextView) screen.get().findViewById(R.id.tv_sub_type)).getText().toString());
        confirm(settings, asked, screen);
        assertEquals(2, Prefs.getInt(app, "PREF_CONTACT_RECORD_ID", 0));

        // Bob is ignored, while Ann's number, in the same spaced form with country code that the
        // contacts hold, is still recorded.
        assertFalse(callIsRecorded("9123456780"));
        assertTrue(callIsRecorded("+91 98765 43210"));
    }

    @Test
    public void cancelledChoiceKeepsRecordingAll() {
        // A contact is saved first, so only the cancel can undo the choice, not an empty list.
        pickContacts(new Intent(app, SelectedContactActivity.class), 0);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton selected = settings.findViewById(R.id.rbtn_record_selected);
        selected.performClick();
        IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        ShowChangeSettingActivity screen = Robolectric.buildActivity(ShowChangeSettingActivity.class, asked.intent).setup().get();
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The cancel is delivered back to settings as RESULT_CANCELED.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        // The radio unchecks and the mode stays 0, so Bob's call is recorded too.
        assertFalse(selected.isChecked());
        assertEquals(0, Prefs.getInt(app, "PREF_CONTACT_RECORD_ID", 0));
        assertTrue(callIsRecorded("9123456780"));
    }

    @Test
    public void choiceWithNoSavedContactsIsRefusedWithAToast() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each filter choice is tried in turn with no saved contacts.
        for (int id : new int[]{R.id.rbtn_record_selected, R.id.rbtn_record_non_selected}) {
            CompoundButton radio = settings.findViewById(id);
            radio.performClick();
            IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
            confirm(settings, asked, Robolectric.buildActivity(ShowChangeSettingActivity.class, asked.intent).setup());

            // Confirming is still refused: a toast asks for a contact and the choice falls back to
            // record all.
            assertEquals(app.getString(R.string.select_one_contact), ShadowToast.getTextOfLatestToast());
            assertFalse(radio.isChecked());
            assertTrue(((CompoundButton) settings.findViewById(R.id.rbtn_record_all)).isChecked());
            assertEquals(0, Prefs.getInt(app, "PREF_CONTACT_RECORD_ID", 0));
        }
    }

    @Test
    public void stealthAndPasswordSwitchesAskUnpaidUsersToUpgrade() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The splash's component state is what disableSplashActivity and enableSplashActivity
        // change below.
        ComponentName splash = new ComponentName(app, SplashActivityV3.class);
        PackageManager pm = app.getPackageManager();
        for (int id : new int[]{R.id.sw_stealth, R.id.sw_password}) {
            CompoundButton premiumSwitch = settings.findViewById(id);
            // For an unpaid user, a tap opens the upgrade dialog and leaves the switch off.
            premiumSwitch.performClick();
            AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.upgrade_msg), shadowOf(upgrade).getMessage().toString());
            upgrade.dismiss();
            assertFalse(premiumSwitch.isChecked());
        }
        // Neither switch took effect: the lock pref is still false and the splash keeps its
        // default state.
        assertFalse(Prefs.getBoolean(app, "PREF_SHOW_PASSWORD", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(splash));

        // Called directly, the helpers set the splash to an explicit disabled and then enabled
        // state, never back to default.
        OutgoingReceiver.disableSplashActivity(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
        OutgoingReceiver.enableSplashActivity(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
    }

    @Test
    public void changePasswordSavesItThenTheRecoveryQuestion() {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText newPassword = change.findViewById(R.id.et_new_password);
        EditText confirmPassword = change.findViewById(R.id.et_confirm_password);
        // The entries do not match, so the error lands on the confirm field and no password is
        // stored.
        newPassword.setText("1234");
        confirmPassword.setText("4321");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals(change.getString(R.string.password_not_match), confirmPassword.getError().toString());
        assertEquals("", Prefs.getString(app, "PREF_SAVE_PASSWORD", ""));

        // Once the entries match, menu_next stores 1234, and the same activity then takes the
        // recovery question.
        confirmPassword.setText("1234");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals("1234", Prefs.getString(app, "PREF_SAVE_PASSWORD", ""));
        ((EditText) change.findViewById(R.id.etv_pin)).setText("First pet");
        EditText answer = change.findViewById(R.id.etv_pin_ans);
        // A three-character answer is refused with the minimum-characters error, and recovery
        // stays off.
        answer.setText("abc");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals(change.getString(R.string.answer_minimum_characters), answer.getError().toString());
        assertFalse(Prefs.getBoolean(app, "PREF_PASSWORD_RECOVERY_ENABLE", false));

        // A four-character answer passes: the question and answer are stored, recovery is enabled
        // and the screen finishes.
        answer.setText("Rexy");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals("First pet", Prefs.getString(app, "PREF_SECURITY_QUESTION", ""));
        assertEquals("Rexy", Prefs.getString(app, "PREF_SECURITY_ANSWER", ""));
        assertTrue(Prefs.getBoolean(app, "PREF_PASSWORD_RECOVERY_ENABLE", false));
        assertTrue(change.isFinishing());
    }

    /** A returning user with the lock on: the launcher leads to PasswordPageActivity. */
    private PasswordPageActivity startLocked() {
        // Marks a returning user, past permissions and the first run, with the lock on and set to
        // 1234.
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSIONS", true);
        Prefs.putBoolean(app, "PREF_SHOW_PASSWORD", true);
        Prefs.putString(app, "PREF_SAVE_PASSWORD", "1234");
        new GCMPreferences(app).setFirstTime(false);
        // The package's launcher intent, so the splash starts as it would from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivityV3.class, launcher).setup();
        Intent next = null;
        // The splash may start other activities first, so the loop runs up to fifteen one-second
        // idles and stops at the first start aimed at PasswordPageActivity.
        for (int second = 0; second < 15; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PasswordPageActivity.class.getName())) break;
        }
        // Fails when no start of the lock screen came within those fifteen seconds.
        assertEquals(PasswordPageActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PasswordPageActivity.class, next).setup().get();
    }

    @Test
    public void launcherAsksForThePasswordBeforeHome() {
        PasswordPageActivity lock = startLocked();
        EditText password = lock.findViewById(R.id.et_password);
        // A wrong code sets the error and keeps the lock screen open.
        password.setText("0000");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertEquals(lock.getString(R.string.password_wrong), password.getError().toString());
        assertFalse(lock.isFinishing());

        password.setText("1234");
        lock.findViewById(R.id.btn_unlock).performClick();
        // The right code goes on to TransLaunchFullAdsActivity with from_splash set, as the
        // splash's own path does, and the lock closes.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(TransLaunchFullAdsActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("from_splash", false));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void comingBackToTheAppAsksForThePasswordAgain() {
        // Lock on, without going through the launcher: coming back to any screen is enough.
        Prefs.putBoolean(app, "PREF_SHOW_PASSWORD", true);
        Prefs.putString(app, "PREF_SAVE_PASSWORD", "1234");
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // Going to the background and back makes SettingActivity start the lock screen.
        settings.pause().stop().restart().start().resume();
        Intent lockIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordPageActivity.class.getName(), lockIntent.getComponent().getClassName());

        PasswordPageActivity lock = Robolectric.buildActivity(PasswordPageActivity.class, lockIntent).setup().get();
        ((EditText) lock.findViewById(R.id.et_password)).setText("1234");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertTrue(lock.isFinishing());
        // Unlocking on return only finishes the lock and starts nothing, so the user stays on
        // settings.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordWithTheRightAnswerOpensChangePassword() {
        // With recovery set up, the forgot link is shown.
        Prefs.putString(app, "PREF_SECURITY_QUESTION", "First pet");
        Prefs.putString(app, "PREF_SECURITY_ANSWER", "Rexy");
        Prefs.putBoolean(app, "PREF_PASSWORD_RECOVERY_ENABLE", true);
        PasswordPageActivity lock = startLocked();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tv_forgot).getVisibility());
        lock.findViewById(R.id.tv_forgot).performClick();
        assertEquals("First pet", ((TextView) lock.findViewById(R.id.tv_msg_ans)).getText().toString());
        EditText answer = lock.findViewById(R.id.etv_pin_ans);
        // The answer match is case-sensitive: "rexy" is refused and nothing starts.
        answer.setText("rexy");
        // IME_ACTION_DONE on the answer field submits it.
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(lock.getString(R.string.wrong_answer), answer.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        answer.setText("Rexy");
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The exact answer opens ChangePasswordActivity and closes the lock.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }
}
