/*
 * Builds the call-recorder settings screen and writes every change the user makes back through
 * Prefs. initViews loads each stored value into its switch, spinner, radio button or option text
 * while listeners are detached, then attaches this fragment, so only later changes reach
 * onCheckedChanged, onItemSelected or onOptionSelected. A contact-recording radio button only
 * records pendingRecordOption and opens a confirmation activity with request code 1001, and
 * onActivityResult then applies or reverts that choice. Recording and running-notification changes
 * start or stop CallRecordService. onResume resyncs the password switch and, when the static
 * refreshContacts flag is set, reloads the contact summary texts.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calldorado.Calldorado;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.ChangePasswordActivity;
import com.ralrovo.acr.activities.SelectedContactActivity;
import com.ralrovo.acr.activities.ShowChangeSettingActivity;
import com.ralrovo.acr.receiver.OutgoingReceiver;
import com.ralrovo.acr.services.CallRecordService;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.Prefs;

import engine.app.adshandler.AHandler;
import engine.app.server.v2.Slave;

import java.io.File;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Consumed in onResume: when true it is reset to false and the selected and ignored contact
     * texts are reloaded from Prefs. Being static, it can be set without a reference to a fragment
     * instance.
     */
    public static boolean refreshContacts = false;
    /**
     * True from the moment the running-notification warning opens until its Okay or Disable button
     * is pressed, or until the back key reaches enableRunningNotification.
     */
    public boolean dialogShowing = false;
    private RelativeLayout runningNotificationCard;
    private CompoundButton runningNotificationSwitch, showNotificationSwitch, passwordSwitch, callRecordSwitch, outgoingToastSwitch, incomingToastSwitch, stealthSwitch, showSoundFileSwitch, volumeSwitch;
    private RadioButton recordAllRadio, recordSelectedRadio, recordNonSelectedRadio;
    private Spinner audioSourceSpinner;
    private TextView audioFormatText, callDeleteText, timeLimitText, hiddenFileText, selectedContactsText, nonSelectedContactsText, recordingDescText;
    private Button changePasswordButton;
    private FirebaseAnalytics analytics;
    /**
     * Contact-record type waiting for the result of request 1001: 1 is all calls, 2 is selected
     * contacts, 3 is non-selected contacts. The initial 0 matches no case in
     * applyContactRecordOption or revertContactRecordOption, so a result that arrives before any
     * choice changes nothing.
     */
    private int pendingRecordOption = 0;


    /**
     * The service is started only on API 28 and above, and only when both
     * PREF_RUNNING_NOTIFICATION and PREF_RECORD_CALLS are true (each read with default true).
     * Below that API level nothing is started. Callers must therefore write the pref first, as the
     * record-calls branch does.
     */
    private void startRecordingService(Boolean enable) {
        System.out.println("Callrecording service Hello in stopRecordingTask start setting page "+enable);
        // Returns before building the intent when the fragment is detached, because the intent
        // needs the activity as its context.
        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), CallRecordService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Prefs.getBoolean(getContext(), "PREF_RUNNING_NOTIFICATION", true) && Prefs.getBoolean(getContext(), "PREF_RECORD_CALLS", true))
            getActivity().startForegroundService(intent);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. initViews runs before the view is returned, so every field is set by
        // the time any callback can fire.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews(view);
        return view;
    }

    /**
     * Gates the password and stealth switches and decides whether the upgrade card is made visible
     * in initViews.
     */
    private boolean isNotPremium() {
        return !Slave.isPremium(getContext());
    }

    /**
     * Only shows the informational dialog. No preference is read or written here.
     */
    private void onPermanentNotificationClick(View view) {
        showRunningNotificationInfo();
    }

    /**
     * The format, auto-delete and time-limit texts all go through showOptionDialog. The array
     * passed chooses the list, and onOptionSelected later matches the view id to decide which pref
     * receives the chosen index.
     */
    private void onAudioFormatClick(View view) {
        showOptionDialog((TextView) view, "Select Audio Format", R.array.audio_format_options);
    }

    private void onCallDeleteClick(View view) {
        showOptionDialog((TextView) view, "Auto Delete Recordings After Every", R.array.call_delete_options);
    }

    private void onCallerIdClick(View v) {
        // The button id is passed as the integer value of the analytics event.
        AppUtils.logIntEvent(analytics, "Setting_Page_Manage_Caller_Id", v.getId(), "AN_SettingPage_Manage_Caller_Id");
        Calldorado.c(getActivity());
    }

    private void onTimeLimitClick(View view) {
        showOptionDialog((TextView) view, "Select Recording Time Limit", R.array.call_time_limit);
    }

    private void onChangePasswordClick(View v) {
        // After this activity returns, onResume checks passwordSwitch again according to whether a
        // password is now stored.
        Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void onUpgradeClick(View view) {
        // The string passed is the placement key that AHandler uses for the in-app page.
        AHandler.getInstance().openInAppPage(getActivity(), "SETTINGS_ACTIVITY_INAPP");
    }

    private void onIgnoredContactsClick(View view) {
        // The same activity serves both lists. The isIgnored extra set to true asks for the
        // ignored list, and the plain intent in onSelectedContactsClick asks for the selected one.
        startActivity(new Intent(getContext(), SelectedContactActivity.class).putExtra("isIgnored", true));
    }

    private void onSelectedContactsClick(View view) {
        startActivity(new Intent(getContext(), SelectedContactActivity.class));
    }

    /**
     * Runs when a row is tapped in the option dialog. The index is saved as the view tag so that
     * the next showOptionDialog preselects it, and the text is updated. Example: choosing position
     * 1 for the time limit stores PREF_RECORD_DURATION=1 and
     * PREF_RECORDING_TIME_LIMIT=Integer.parseInt(call_time_limit_int[1]). call_time_limit and
     * call_time_limit_int must stay aligned by index, and every entry that can be selected must
     * parse as an int, or NumberFormatException is thrown.
     */
    private void onOptionSelected(TextView view, String[] options, DialogInterface dialog, int position) {
        // Cancelling first closes the dialog on a single tap, so no OK button is needed.
        dialog.cancel();
        view.setTag(position);
        view.setText(options[position]);
        // Views are compared by id because one method serves all three option texts. The three ids
        // must therefore differ.
        if (view.getId() == callDeleteText.getId()) {
            Prefs.putInt(getContext(), "PREF_RECORD_DELETE", position);
        } else if (view.getId() == timeLimitText.getId()) {
            Prefs.putInt(getContext(), "PREF_RECORD_DURATION", position);
            // Index 4 means no limit. It is stored as -1 together with the flag, and initViews
            // applies the same rule with 4 as the default index.
            if (position == 4) {
                Prefs.putBoolean(getContext(), "PREF_NO_CALL_LIMIT", true);
                Prefs.putInt(getContext(), "PREF_RECORDING_TIME_LIMIT", -1);
            } else {
                Prefs.putInt(getContext(), "PREF_RECORDING_TIME_LIMIT", Integer.parseInt(getResources().getStringArray(R.array.call_time_limit_int)[position]));
                Prefs.putBoolean(getContext(), "PREF_NO_CALL_LIMIT", false);
            }
        } else if (view.getId() == audioFormatText.getId()) {
            Prefs.putInt(getContext(), "PREF_AUDIO_FORMAT", position);
        }
    }

    /**
     * Only records the choice. The radio button stays checked, and the preference stays unchanged,
     * until onActivityResult applies or reverts it.
     */
    private void setContactRecordOption(int TYPE) {
        // Applied or reverted in onActivityResult
        pendingRecordOption = TYPE;
    }

    /**
     * The three radio buttons are kept exclusive here by hand: each successful case unchecks the
     * other two. The stored PREF_CONTACT_RECORD_ID is TYPE minus one (1→0, 2→1, 3→2), which is the
     * mapping initViews reads back. Unchecking the other radios re-enters onCheckedChanged with
     * false, and that path only logs an "off" event.
     */
    private void applyContactRecordOption(int TYPE) {
        switch (TYPE) {
            case 1: // All Calls
                Prefs.putInt(getContext(), "PREF_CONTACT_RECORD_ID", 0);
                recordSelectedRadio.setChecked(false);
                recordNonSelectedRadio.setChecked(false);
                recordingDescText.setText(getString(R.string.call_recording_msg));
                break;

            case 2: // Selected Contacts
                // Selected-contacts mode needs at least one contact in PREF_LIST_SELECTED. With an
                // empty list a toast is shown, the radio is unchecked, and PREF_CONTACT_RECORD_ID
                // keeps its previous value.
                if (Prefs.getContactsList(getActivity(), "PREF_LIST_SELECTED").size() <= 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.select_one_contact), Toast.LENGTH_SHORT);
                    // A text toast has no view from target 30 on Android 11 and up: it is shown
                    // unstyled there.
                    View view = toast.getView();
                    if (view != null) {
                        // android.R.id.message is the framework id of the text inside a classic
                        // text toast.
                        TextView text = view.findViewById(android.R.id.message);
                        text.setTextColor(getResources().getColor(R.color.deep_white));
                        text.setPadding(15, 0, 15, 0);
                        view.setBackgroundResource(R.drawable.toast_bg);
                    }
                    toast.show();
                    revertContactRecordOption(TYPE);
                } else {
                    recordingDescText.setText(getString(R.string.selected_recording));
                    Prefs.putInt(getContext(), "PREF_CONTACT_RECORD_ID", 1);
                    recordAllRadio.setChecked(false);
                    recordNonSelectedRadio.setChecked(false);
                }
                break;

            case 3: // Non-Selected Contacts
                // Non-selected mode has the same rule, applied to the ignored list in
                // PREF_LIST_IGNORED.
                if (Prefs.getContactsList(getActivity(), "PREF_LIST_IGNORED").size() <= 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.select_one_contact), Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    if (view != null) {
                        TextView text = view.findViewById(android.R.id.message);
                        text.setTextColor(getResources().getColor(R.color.deep_white));
                        text.setPadding(15, 0, 15, 0);
                        view.setBackgroundResource(R.drawable.toast_bg);
                    }
                    toast.show();
                    revertContactRecordOption(TYPE);
                } else {
                    Prefs.putInt(getContext(), "PREF_CONTACT_RECORD_ID", 2);
                    recordAllRadio.setChecked(false);
                    recordSelectedRadio.setChecked(false);
                }
                break;
        }
    }

    /**
     * Unchecks only the radio for TYPE. Because the listener stays attached, onCheckedChanged runs
     * with false and logs an "off" event. TYPE 0 does nothing.
     */
    private void revertContactRecordOption(int TYPE) {
        switch (TYPE) {
            case 1: // All
                recordAllRadio.setChecked(false);
                break;

            case 2: // Selected
                recordSelectedRadio.setChecked(false);
                break;

            case 3: // Non-selected
                recordNonSelectedRadio.setChecked(false);
                break;
        }
    }


    /**
     * Every switch and radio button shares this listener, and it tells them apart by view id.
     * Listeners are attached only after initViews has set the initial states, so loading does not
     * write prefs. Later calls to setChecked in this class do come back here, but only when the
     * checked state actually changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == runningNotificationSwitch.getId()) {
            // When the switch is turned off, PREF_RUNNING_NOTIFICATION is not written yet: the
            // warning dialog writes false only if Disable is pressed. When it is turned on, the
            // pref is stored before the service is started, because startRecordingService reads
            // that pref.
            if (!isChecked) {
                showRunningNotificationWarning(buttonView, isChecked, false);
            } else {
                trackRunningNotification(isChecked, buttonView);
                startRecordingService(isChecked);
            }

        } else if (buttonView.getId() == showNotificationSwitch.getId()) {
            Prefs.putBoolean(getContext(), "PREF_NOTIFICATION", isChecked);
            if (isChecked)
                AppUtils.logIntEvent(analytics, "SettingFragments_Show_NotificationSwitch", buttonView.getId(), "AN_SHow_Notification_on");
            else
                AppUtils.logIntEvent(analytics, "SettingFragments_Show_NotificationSwitch", buttonView.getId(), "AN_Show_Notification_off");

        } else if (buttonView.getId() == passwordSwitch.getId()) {
            if (isChecked) {
                // For non-premium users the switch is reset with its listener detached. This stops
                // setChecked(false) from running the clearing branch below.
                if (isNotPremium()) {
                    showUpgradeDialog();
                    passwordSwitch.setOnCheckedChangeListener(null);
                    passwordSwitch.setChecked(false);
                    passwordSwitch.setOnCheckedChangeListener(this);
                } else {
                    // A premium user without a stored password gets the switch unchecked with the
                    // listener attached. That re-enters the else branch, which hides the
                    // change-password button and writes empty values. ChangePasswordActivity then
                    // opens, and onResume checks the switch again once a password has been saved.
                    if (TextUtils.isEmpty(Prefs.getString(getContext(), "PREF_SAVE_PASSWORD", "")) ){
                        passwordSwitch.setChecked(false);
                        Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                        startActivity(intent);
                        Prefs.putBoolean(getContext(), "PREF_SHOW_PASSWORD", false);
                    } else {
                        changePasswordButton.setVisibility(View.VISIBLE);
                        Prefs.putBoolean(getContext(), "PREF_SHOW_PASSWORD", true);
                    }
                }
            } else {
                // Unchecking also erases the stored password, so turning the lock on again always
                // requires setting a new password first.
                Prefs.putBoolean(getContext(), "PREF_SHOW_PASSWORD", false);
                changePasswordButton.setVisibility(View.GONE);
                Prefs.putString(getContext(), "PREF_SAVE_PASSWORD", "");
            }
        } else if (buttonView.getId() == callRecordSwitch.getId()) {
            // The pref is written before the service is started because startRecordingService
            // returns without starting anything while PREF_RECORD_CALLS is false.
            Prefs.putBoolean(getContext(), "PREF_RECORD_CALLS", isChecked);
            if (isChecked) {
                startRecordingService(isChecked);
                AppUtils.logIntEvent(analytics, "SettingFragments_Call_RecordingSwitch", buttonView.getId(), "AN_Call_Recording_on");
            } else {
                stopRecordingService();
                AppUtils.logIntEvent(analytics, "SettingFragments_Call_RecordingSwitch", buttonView.getId(), "AN_Call_Recording_off");
            }
        } else if (buttonView.getId() == volumeSwitch.getId()) {
            Prefs.putBoolean(getContext(), "PREF_INCREASE_CALL_VOLUME", isChecked);
        } else if (buttonView.getId() == incomingToastSwitch.getId()) {
            Prefs.putBoolean(getContext(), "PREF_SHOW_INCOMING_TOAST", isChecked);
        } else if (buttonView.getId() == outgoingToastSwitch.getId()) {
            Prefs.putBoolean(getContext(), "PREF_SHOW_OUTGOING_TOAST", isChecked);
        } else if (buttonView.getId() == showSoundFileSwitch.getId()) {
            // Renames the recordings folder under PREF_RECORDING_PATH between "Call Recordings"
            // and ".Call Recordings"; a leading dot marks a hidden name on Unix-like file systems.
            // The pref is read straight back, so show equals isChecked. Example: checking the
            // switch renames ".Call Recordings" to "Call Recordings". If the rename fails, for
            // instance because the source does not exist, nothing is scanned, but the pref keeps
            // its new value.
            Prefs.putBoolean(getContext(), "PREF_SHOW_SOUND_FILE", isChecked);
            boolean show = Prefs.getBoolean(getContext(), "PREF_SHOW_SOUND_FILE", false);
            String path = Prefs.getStringOrDefault(getContext(), "PREF_RECORDING_PATH");
            String oldName = (show ? "." : "") + "Call Recordings";
            String newName = (!show ? "." : "") + "Call Recordings";
            File from = new File(path + File.separator + oldName);
            File to = new File(path + File.separator + newName);
            if (from.renameTo(to)) {
                // list() returns null when the target is not a readable directory, and the loop
                // condition guards against that. Each entry is turned into an absolute path before
                // being handed to the media scan.
                String[] moved = to.list();
                for (int i = 0; moved != null && i < moved.length; i++)
                    moved[i] = new File(to, moved[i]).getAbsolutePath();
                AppUtils.scanMediaFiles(getContext(), moved);
            }
        } else if (buttonView.getId() == stealthSwitch.getId()) {
            // Stealth has the same premium gate as the password switch. For premium users it
            // stores STEALTH_NOTIFICATION and disables or enables the splash activity through
            // OutgoingReceiver.
            if (isNotPremium()) {
                showUpgradeDialog();
                stealthSwitch.setOnCheckedChangeListener(null);
                stealthSwitch.setChecked(false);
                stealthSwitch.setOnCheckedChangeListener(this);
            } else {
                Prefs.putBoolean(getContext(), "STEALTH_NOTIFICATION", isChecked);
                if (isChecked) {
                    OutgoingReceiver.disableSplashActivity(getContext());
                } else {
                    OutgoingReceiver.enableSplashActivity(getContext());
                }
            }
        } else if (buttonView.getId() == recordAllRadio.getId()) {
            // Checking a contact-mode radio never writes PREF_CONTACT_RECORD_ID directly. It
            // records the pending type and asks ShowChangeSettingActivity to confirm, and
            // onActivityResult with request 1001 then decides the outcome.
            if (isChecked) {
                setContactRecordOption(1);
                Intent intent = new Intent(getContext(), ShowChangeSettingActivity.class);
                intent.putExtra("type", "All Calls will be Recorded");
                intent.putExtra("sub_type", "All Contacts Selected");
                startActivityForResult(intent, 1001);
                AppUtils.logIntEvent(analytics, "SettingFragments_Record_All_Call", buttonView.getId(), "AN_ALL_Call_Recording_is_on");
            } else {
                AppUtils.logIntEvent(analytics, "SettingFragments_Record_All_Call", buttonView.getId(), "AN_ALL_Call_Recording_is_off");
            }
        } else if (buttonView.getId() == recordSelectedRadio.getId()) {
            if (isChecked) {
                setContactRecordOption(2);
                Intent intent = new Intent(getContext(), ShowChangeSettingActivity.class);
                intent.putExtra("type", "Only Selected Contacts will record");
                // The ignore extra tells the confirmation screen which contact list this mode is
                // about: false here, true for the non-selected radio.
                intent.putExtra("ignore", false);
                // The sub_type text comes from the stored summary of selected contacts, with
                // selected_contacts_msg as the fallback.
                intent.putExtra("sub_type", "" + Prefs.getString(getContext(), "PREF_SELECTED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg)));
                startActivityForResult(intent, 1001);
                Log.d("SettingsFragment", "Test onViewCreated2222..." + Prefs.getString(getContext(), "PREF_SELECTED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg)));
                AppUtils.logIntEvent(analytics, "SettingFragments_Record_Only_Selected_Contacts", buttonView.getId(), "AN_Recording_only_for_selected_contacts_is_on");
            } else {
                AppUtils.logIntEvent(analytics, "SettingFragments_Record_Only_Selected_Contacts", buttonView.getId(), "AN_Recording_only_for_selected_contacts_is_off");
            }
        } else if (buttonView.getId() == recordNonSelectedRadio.getId()) {
            if (isChecked) {
                setContactRecordOption(3);
                Intent intent = new Intent(getContext(), ShowChangeSettingActivity.class);
                intent.putExtra("ignore", true);
                intent.putExtra("type", "Selected Contacts won't be recorded");
                intent.putExtra("sub_type", "" + Prefs.getString(getContext(), "PREF_IGNORED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg)));
                startActivityForResult(intent, 1001);
                Log.d("SettingsFragment", "Test onViewCreated3333..." + Prefs.getString(getContext(), "PREF_IGNORED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg)));
                AppUtils.logIntEvent(analytics, "SettingFragments_IgnoreContacts", buttonView.getId(), "AN_Ignore_contacts_is_on");
            } else {
                AppUtils.logIntEvent(analytics, "SettingFragments_IgnoreContacts", buttonView.getId(), "AN_Ignore_contacts_is_off");
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The same spinner index is written under two keys, so the order of the spinner entries is
        // what readers of either key receive. A spinner reports its initial selection once it is
        // laid out, so that callback can fire after initViews and simply rewrites the index
        // already stored.
        if (parent.getId() == audioSourceSpinner.getId()) {
            Prefs.putInt(getContext(), "PREF_AUDIO_SOURCE", position);
            Prefs.putInt(getContext(), "PREF_AUDIO_SOURCE_RECORDING", position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The order is required: find the views, detach listeners, load the stored state, then attach
     * listeners. If the listeners were attached earlier, loading would write prefs, start or stop
     * the service, and open the confirmation activity.
     */
    private void initViews(View view) {
        analytics = FirebaseAnalytics.getInstance(getActivity());
        changePasswordButton = view.findViewById(R.id.btn_change_password);
        Button upgradeButton = view.findViewById(R.id.btn_upgrade_now);
        View hideIconView = view.findViewById(R.id.rl_hide_icon);
        View upgradeLayoutView = view.findViewById(R.id.cv_premium_layout);
        // The premium upgrade card is only ever made visible here, never hidden.
        if (isNotPremium()) {
            upgradeLayoutView.setVisibility(View.VISIBLE);
        }
        // The hide-icon row is hidden on every API level above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            hideIconView.setVisibility(View.GONE);
        }
        view.findViewById(R.id.tv_permanent_notification_subtext).setOnClickListener(v -> onPermanentNotificationClick(v));


        runningNotificationCard = view.findViewById(R.id.cv_running_noti);
        runningNotificationSwitch = view.findViewById(R.id.sw_running_notification);

        // The running-notification card appears only from API 28 on. That matches the level at
        // which startRecordingService starts the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runningNotificationCard.setVisibility(View.VISIBLE);
        } else {
            runningNotificationCard.setVisibility(View.GONE);
        }
        Button callerIdButton = view.findViewById(R.id.btn_caller_id);
        showNotificationSwitch = view.findViewById(R.id.sw_shownotification);
        passwordSwitch = view.findViewById(R.id.sw_password);
        callRecordSwitch = view.findViewById(R.id.sw_callrecord);
        incomingToastSwitch = view.findViewById(R.id.sw_incoming);
        outgoingToastSwitch = view.findViewById(R.id.sw_outgoing);
        stealthSwitch = view.findViewById(R.id.sw_stealth);
        showSoundFileSwitch = view.findViewById(R.id.sw_show_sound_file);
        volumeSwitch = view.findViewById(R.id.sw_volume);
        audioSourceSpinner = view.findViewById(R.id.sp_audio_source);
        audioFormatText = view.findViewById(R.id.sp_audio_format);
        callDeleteText = view.findViewById(R.id.sp_call_delete);
        timeLimitText = view.findViewById(R.id.timelimit);
        hiddenFileText = view.findViewById(R.id.tv_hidden_file);
        selectedContactsText = view.findViewById(R.id.tv_selected);
        nonSelectedContactsText = view.findViewById(R.id.tv_non_selected);
        recordingDescText = view.findViewById(R.id.tv_recording_desc);
        LinearLayout recordSelectedLl = view.findViewById(R.id.ll_record_selected);
        LinearLayout recordNonSelectedLl = view.findViewById(R.id.ll_record_non_selected);
        recordAllRadio = view.findViewById(R.id.rbtn_record_all);
        recordSelectedRadio = view.findViewById(R.id.rbtn_record_selected);
        recordNonSelectedRadio = view.findViewById(R.id.rbtn_record_non_selected);
        FrameLayout frameLayout = view.findViewById(R.id.iv_frame_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            frameLayout.setVisibility(View.GONE);
        String selectedContacts = Prefs.getString(getContext(), "PREF_SELECTED_CONTACT_TXT", "" + getResources().getString(R.string.select_contacts_msg));
        selectedContactsText.setText(selectedContacts);
        String nonSelectedContacts = Prefs.getString(getContext(), "PREF_IGNORED_CONTACT_TXT", "" + getResources().getString(R.string.select_contacts_msg));
        nonSelectedContactsText.setText(nonSelectedContacts);
        int audioSourceIndex = Prefs.getInt(getContext(), "PREF_AUDIO_SOURCE", 0);
        // The default index 4 is the no-limit entry handled further below.
        int timeLimitIndex = Prefs.getInt(getContext(), "PREF_RECORD_DURATION", 4);
        audioSourceSpinner.setOnItemSelectedListener(null);
        audioFormatText.setOnClickListener(v -> onAudioFormatClick(v));
        callDeleteText.setOnClickListener(v -> onCallDeleteClick(v));
        timeLimitText.setOnClickListener(v -> onTimeLimitClick(v));
        runningNotificationSwitch.setOnCheckedChangeListener(null);
        showNotificationSwitch.setOnCheckedChangeListener(null);
        passwordSwitch.setOnCheckedChangeListener(null);
        callRecordSwitch.setOnCheckedChangeListener(null);
        incomingToastSwitch.setOnCheckedChangeListener(null);
        outgoingToastSwitch.setOnCheckedChangeListener(null);
        showSoundFileSwitch.setOnCheckedChangeListener(null);
        stealthSwitch.setOnCheckedChangeListener(null);
        recordAllRadio.setOnCheckedChangeListener(null);
        recordSelectedRadio.setOnCheckedChangeListener(null);
        recordNonSelectedRadio.setOnCheckedChangeListener(null);
        // The volume switch gets its listener before its initial setChecked. Loading can therefore
        // fire the listener, which only stores the value that was just read.
        volumeSwitch.setOnCheckedChangeListener(this);
        audioSourceSpinner.setSelection(audioSourceIndex);
        int audioFormatIndex = Prefs.getInt(getContext(), "PREF_AUDIO_FORMAT", 0);
        int callDeleteIndex = Prefs.getInt(getContext(), "PREF_RECORD_DELETE", 4);
        audioFormatText.setTag(audioFormatIndex);
        callDeleteText.setTag(callDeleteIndex);
        timeLimitText.setTag(timeLimitIndex);
        // The derived time-limit keys are recomputed from PREF_RECORD_DURATION every time the view
        // is built, so they stay consistent with the stored index. This uses the same rule as
        // onOptionSelected.
        if (timeLimitIndex == 4) {
            Prefs.putBoolean(getContext(), "PREF_NO_CALL_LIMIT", true);
            Prefs.putInt(getContext(), "PREF_RECORDING_TIME_LIMIT", -1);
        } else {
            Prefs.putBoolean(getContext(), "PREF_NO_CALL_LIMIT", false);
            Prefs.putInt(getContext(), "PREF_RECORDING_TIME_LIMIT", Integer.parseInt(getResources().getStringArray(R.array.call_time_limit_int)[timeLimitIndex]));
        }
        // Stored indices index the resource arrays directly. An index outside an array's range
        // would throw ArrayIndexOutOfBoundsException.
        timeLimitText.setText(getResources().getStringArray(R.array.call_time_limit)[timeLimitIndex]);
        callDeleteText.setText(getResources().getStringArray(R.array.call_delete_options)[callDeleteIndex]);
        audioFormatText.setText(getResources().getStringArray(R.array.audio_format_options)[audioFormatIndex]);
        runningNotificationSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_RUNNING_NOTIFICATION", true));
        showNotificationSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_NOTIFICATION", true));
        callRecordSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_RECORD_CALLS", true));
        volumeSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_INCREASE_CALL_VOLUME", true));
        incomingToastSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_SHOW_INCOMING_TOAST", true));
        outgoingToastSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_SHOW_OUTGOING_TOAST", false));
        showSoundFileSwitch.setChecked(Prefs.getBoolean(getContext(), "PREF_SHOW_SOUND_FILE", false));
        stealthSwitch.setChecked(Prefs.getBoolean(getContext(), "STEALTH_NOTIFICATION", false));
        // PREF_CONTACT_RECORD_ID values 0, 1 and 2 check the all, selected and non-selected radio.
        // Any other value leaves all three unchecked. Only values 0 and 1 also set the description
        // text.
        int recordingOptionIndex = Prefs.getInt(getContext(), "PREF_CONTACT_RECORD_ID", 0);
        if (recordingOptionIndex == 0) {
            recordAllRadio.setChecked(true);
            recordingDescText.setText(getString(R.string.call_recording_msg));
        }
        if (recordingOptionIndex == 1) {
            recordSelectedRadio.setChecked(true);
            recordingDescText.setText(getString(R.string.selected_recording));
        }
        if (recordingOptionIndex == 2) {
            recordNonSelectedRadio.setChecked(true);
        }
        // Reattached only after every initial state has been set; see the ordering rule at the top
        // of initViews.
        audioSourceSpinner.setOnItemSelectedListener(this);
        runningNotificationSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        showNotificationSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        passwordSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        callRecordSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        incomingToastSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        outgoingToastSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        showSoundFileSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        stealthSwitch.setOnCheckedChangeListener(SettingsFragment.this);
        recordAllRadio.setOnCheckedChangeListener(SettingsFragment.this);
        recordSelectedRadio.setOnCheckedChangeListener(SettingsFragment.this);
        recordNonSelectedRadio.setOnCheckedChangeListener(SettingsFragment.this);
        callerIdButton.setOnClickListener(v -> onCallerIdClick(v));
        changePasswordButton.setOnClickListener(v -> onChangePasswordClick(v));
        upgradeButton.setOnClickListener(v -> onUpgradeClick(v));
        // This runs after the listeners are attached. If the recordings path is hidden and the
        // sound-file switch was checked, unchecking it goes through onCheckedChanged, which stores
        // false and attempts the folder rename.
        updateHiddenFileState(new File(Prefs.getStringOrDefault(getContext(), "PREF_RECORDING_PATH")), false);
        recordSelectedLl.setOnClickListener(v -> onSelectedContactsClick(v));
        recordNonSelectedLl.setOnClickListener(v -> onIgnoredContactsClick(v));
        // The incoming and outgoing toast rows are hidden whenever AppUtils.isOutsideIndia returns
        // true. Their stored prefs stay as they are.
        if (AppUtils.isOutsideIndia(getActivity())) {
            view.findViewById(R.id.rl_incoming).setVisibility(View.GONE);
            view.findViewById(R.id.rl_outgoing).setVisibility(View.GONE);
        }
    }

    /**
     * When the recording directory itself is hidden, the sound-file switch is forced off and
     * disabled, and the explanatory text is shown. Otherwise the switch is enabled again and the
     * text hidden, and its checked state is left alone. checkHidden is not read.
     */
    private void updateHiddenFileState(File path, boolean checkHidden) {
        if (path.isHidden()) {
            showSoundFileSwitch.setEnabled(false);
            showSoundFileSwitch.setChecked(false);
            hiddenFileText.setVisibility(View.VISIBLE);
        } else {
            showSoundFileSwitch.setEnabled(true);
            hiddenFileText.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the switch-on path and the Disable button. The pref is written first, then the
     * matching on or off event is logged under the same event name as the notification switch.
     */
    private void trackRunningNotification(Boolean isChecked, CompoundButton buttonView) {
        Prefs.putBoolean(getContext(), "PREF_RUNNING_NOTIFICATION", isChecked);

        if (isChecked) {
            AppUtils.logIntEvent(analytics, "SettingFragments_Show_NotificationSwitch", (buttonView.getId()), "AN_Runnning_Notification_on");
        } else {
            AppUtils.logIntEvent(analytics, "SettingFragments_Show_NotificationSwitch", (buttonView.getId()), "AN_Running_Notification_off");
        }
    }

    /**
     * The view tag must already hold an Integer, set by initViews or onOptionSelected. That tag
     * becomes the preselected row. A null tag would fail the unboxing cast.
     */
    private void showOptionDialog(TextView view, String title, int array) {
        int checkedItem = (int) view.getTag();
        FragmentActivity activity = getActivity();
        String[] options = getResources().getStringArray(array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.recording_select_dialog_singlechoice, options);
        new AlertDialog.Builder(activity)
                .setTitle(title).setSingleChoiceItems(adapter, checkedItem, (dialog, position) -> onOptionSelected(view, options, dialog, position)).create().show();
    }

    /**
     * With permanent false, as in its only call, the inline OK text is hidden and Okay/Disable
     * buttons are added instead. Okay checks the switch again, which re-enters onCheckedChanged to
     * store true and start the service, and then starts it once more. Disable stops the service
     * and stores the false value captured in isChecked.
     */
    private void showRunningNotificationWarning(CompoundButton buttonView, boolean isChecked, boolean permanent) {
        dialogShowing = true;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.running_notification_alert, null);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);
        TextView warningTextView = dialogView.findViewById(R.id.subtext);
        warningTextView.setText("Warning! " + getResources().getString(R.string.show_running_notfication));
        if (!permanent) {
            tvOk.setVisibility(View.GONE);
        }
        dialogBuilder.setTitle(null);
        dialogBuilder.setView(dialogView);
        if (!permanent) {
            dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    buttonView.setChecked(true);
                    startRecordingService(true);
                    dialog.cancel();
                    dialogShowing = false;
                }
            });
            dialogBuilder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    stopRecordingService();
                    dialogShowing = false;
                    trackRunningNotification(isChecked, buttonView);
                }
            });
        }
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // Outside touches cannot dismiss the dialog. The back key is treated like Okay, through
        // enableRunningNotification. The key listener returns true for every key, so the dialog
        // consumes all key events.
        alertDialog.setCanceledOnTouchOutside(false);
        // getButton returns the button only once show() has built the dialog, which is why the
        // colour is set after show.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dark_grey));
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                    enableRunningNotification();
                }
                return true;
            }
        });
    }

    /**
     * Reuses the warning layout without changing its text. The layout's own OK view is the only
     * way to close the dialog besides the usual cancel gestures.
     */
    private void showRunningNotificationInfo() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.running_notification_alert, null);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);
        dialogBuilder.setTitle(null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * The positive button opens Slave.m3 with ACTION_VIEW. Any exception thrown there, for example
     * ActivityNotFoundException when nothing can handle the URI, just dismisses the dialog.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.upgrade_msg);
        dialogBuilder.setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Slave.m3));
                    startActivity(intent);
                    dialog.dismiss();
                } catch (Exception ex) {
                    dialog.dismiss();
                }
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reached when the back key closes the warning dialog. setChecked(true) re-enters
     * onCheckedChanged, which stores the pref and starts the service, and the explicit call starts
     * it again. Starting a service that is already running only delivers another start command to
     * it.
     */
    public void enableRunningNotification() {
        dialogShowing = false;
        runningNotificationSwitch.setChecked(true);
        startRecordingService(true);
    }

    /**
     * Stops the service whatever the stored prefs say. A later startRecordingService call restarts
     * it only if both prefs are true.
     */
    private void stopRecordingService() {
        Intent intent = new Intent(getActivity(), CallRecordService.class);
        if (getActivity() == null)
            return;
        getActivity().stopService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SettingsFragment", "Test onViewCreated11111..." + refreshContacts+ "   ");
        // The field is null until onCreateView has run. The switch mirrors whether a password is
        // stored. Because setChecked fires only on a change, returning from ChangePasswordActivity
        // with a new password flips the switch on, and the password branch then shows the change
        // button for premium users.
        if (passwordSwitch != null) {
            passwordSwitch.setChecked(!(TextUtils.isEmpty(Prefs.getString(getContext(), "PREF_SAVE_PASSWORD", ""))));
        }
        // Consumed once: the flag is cleared before reloading, so the next resume does not reload
        // again unless the flag is set once more.
        if (refreshContacts) {
            refreshContacts = false;

            if (selectedContactsText!=null) {
                String selectedContacts = Prefs.getString(getContext(), "PREF_SELECTED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg));
                selectedContactsText.setText(selectedContacts);
            }
            if (nonSelectedContactsText!=null) {
                String nonSelectedContacts = Prefs.getString(getContext(), "PREF_IGNORED_CONTACT_TXT", "" + getResources().getString(R.string.selected_contacts_msg));
                nonSelectedContactsText.setText(nonSelectedContacts);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                applyContactRecordOption(pendingRecordOption);
            } else {
                revertContactRecordOption(pendingRecordOption);
            }
        }
    }
}
