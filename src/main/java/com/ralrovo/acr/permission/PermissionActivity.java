/*
 * Guides the user through runtime permissions for storage or audio media, audio recording,
 * contacts, phone and a screen overlay, and closes with RESULT_OK once they are held. Five grant
 * flags mirror five checkboxes. onCreate seeds the audio, contact, phone and overlay flags, and
 * onResume re-reads four groups and then calls updateButtonStates, which may finish the screen.
 * Tapping a row requests just that group, while the grant button asks for the whole set for this
 * API level and, once it is held, moves to the overlay step. A refusal opens a dialog whose
 * positive button either asks again or opens the app's details settings screen.
 */
package com.ralrovo.acr.permission;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calldorado.Calldorado;
import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.utils.Prefs;

import engine.app.adshandler.AHandler;
import engine.app.listener.OnBannerAdsIdLoaded;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on them to
     * tell which group answered, so each value must stay distinct; the contact code is 100, below
     * the others.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 101;
    private static final int REQUEST_RECORD_AUDIO = 102;
    private static final int REQUEST_ALL_PERMISSIONS = 103;
    private static final int REQUEST_PHONE_PERMISSION = 104;
    private static final int REQUEST_CONTACT_PERMISSION = 100;

    /**
     * The code sets these boxes alongside the matching flag and never reads their checked state
     * back, so the flags, not the boxes, drive every decision.
     */
    private CheckBox storageBox, audioBox, contactBox, callBox, overlayBox;
    /**
     * The check methods and result handlers set these to true, and refusals or
     * resetPermissionFlags set them to false. overlayGranted is left alone by both
     * resetPermissionFlags and onResume.
     */
    private boolean storageGranted = false, phoneGranted = false, contactGranted = false, audioGranted = false, overlayGranted = false;
    private Button grantButton, skipButton;
    /**
     * Cached once in onCreate. updateButtonStates uses it to decide whether overlayGranted must
     * also be true before the screen closes itself: from API 29 (Q) the overlay flag is ignored
     * there.
     */
    private boolean isQOrLater = false;
    /**
     * Storage group below API 33 (TIRAMISU). From 33 on, audioMediaPermissions replaces it in
     * every storage check and request in this class.
     */
    private final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Only the grant button sets this, and updateButtonStates clears it just before finishing. As
     * a result the screen closes on its own during onResume only after the user has tapped grant
     * at least once.
     */
    private boolean grantRequested = false;
    /**
     * Full set that the grant button requests and that hasAllPermissions checks on API 23 to 32.
     * The last entry is chosen when the array is built: FOREGROUND_SERVICE from API 28 (P),
     * INTERNET below that.
     */
    private final String[] legacyPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.VIBRATE,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Manifest.permission.FOREGROUND_SERVICE : Manifest.permission.INTERNET
    };


    /**
     * One-entry storage group used from API 33 by hasStoragePermissions, requestStoragePermission
     * and the storage result case.
     */
    private final String[] audioMediaPermissions = {

            Manifest.permission.READ_MEDIA_AUDIO
    };
    /**
     * API 33 counterpart of legacyPermissions, with READ_MEDIA_AUDIO in place of the two external
     * storage permissions; everything else matches.
     */
    private final String[] permissionsApi33 = {

            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.VIBRATE,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Manifest.permission.FOREGROUND_SERVICE : Manifest.permission.INTERNET
    };

    /**
     * Clears four grant flags and their boxes but leaves overlayGranted and overlayBox as they
     * are. It needs the views found in onCreate. Any group that is still held gets switched back
     * on by the next onResume.
     */
    private void resetPermissionFlags() {
        storageGranted = false;
        audioGranted = false;
        contactGranted = false;
        phoneGranted = false;
        storageBox.setChecked(false);
        contactBox.setChecked(false);
        callBox.setChecked(false);
        audioBox.setChecked(false);
    }

    /**
     * The row handlers go through these guards, so a group whose flag is already true is not
     * requested again and tapping its row does nothing.
     */
    private void requestAudioIfNeeded() {
        if (!audioGranted) {
            requestAudioPermission();
        }
    }

    private void requestPhoneIfNeeded() {
        if (!phoneGranted) {
            requestPhonePermission();
        }
    }

    private void requestContactsIfNeeded() {
        if (!contactGranted) {
            requestContactPermission();
        }
    }

    /**
     * If the g call with the overlay settings action returns true, the overlay is marked granted
     * at once. Otherwise the box is unchecked and requestOverlayPermission starts, and its
     * callback settles the flag later.
     */
    private void handleOverlayClick() {
        if (Calldorado.g(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            overlayGranted = true;
            overlayBox.setChecked(true);
        } else {
            overlayBox.setChecked(false);
            requestOverlayPermission();
        }
    }

    private void requestStorageIfNeeded() {
        if (!storageGranted) {
            requestStoragePermission();
        }
    }

    /**
     * Every success exit passes through here: the skip button, checkOverlayAndFinish and
     * updateButtonStates. The preference is written before setResult and finish, whichever path
     * leads here.
     */
    private void finishWithGrant() {
        Prefs.putBoolean(this, "PREF_GRANT_PERMISSIONS", true);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called from onResume. The skip button is restyled once all four runtime groups are held.
     * Auto-finishing also needs grantRequested, and below Q it needs overlayGranted too. Example:
     * on API 28, after a grant tap, with all four groups held and overlayGranted false, neither
     * branch finishes and the screen stays open.
     */
    private void updateButtonStates() {
        if (audioGranted && contactGranted && storageGranted && phoneGranted) {
            skipButton.setBackground(getResources().getDrawable(R.drawable.btn_green_bg));
            skipButton.setTextColor(getResources().getColor(R.color.permission_enable_text));
        }

        if (isQOrLater) {
            if (grantRequested && audioGranted && contactGranted && storageGranted && phoneGranted) {
                grantRequested = false;
                finishWithGrant();
                grantButton.setBackground(getResources().getDrawable(R.drawable.btn_green_bg));
                skipButton.setTextColor(getResources().getColor(R.color.permission_enable_text));
            }
        } else {
            if (grantRequested && overlayGranted && audioGranted && contactGranted && storageGranted && phoneGranted) {
                grantButton.setBackground(getResources().getDrawable(R.drawable.btn_green_bg));
                skipButton.setTextColor(getResources().getColor(R.color.permission_enable_text));
                grantRequested = false;
                finishWithGrant();
            }
        }
    }

    /**
     * Checks each entry of the set for this API level through checkPermission, using this
     * process's pid and uid, and stops at the first one not granted. Below API 23 it returns true
     * without checking, because runtime grants only start at that level.
     */
    private boolean hasAllPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (String permission : permissionsApi33) {
                if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : legacyPermissions) {
                if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Returns true only when RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are both granted, and then
     * also sets audioGranted. It never sets the flag to false, so refusal paths clear it
     * themselves. Below API 23 it returns true and leaves the flag untouched.
     */
    private boolean checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission1 = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int hasPermission2 = checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            if (hasPermission1 == PackageManager.PERMISSION_GRANTED && hasPermission2 == PackageManager.PERMISSION_GRANTED) {
                audioGranted = true;
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Final step after the runtime permissions. It finishes at once when the g call for the
     * overlay action returns true. Otherwise it hands off to requestOverlayPermission, whose
     * callback only updates the overlay flag and box and does not finish.
     */
    private void checkOverlayAndFinish() {
        if (Calldorado.g(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            finishWithGrant();
        } else {
            requestOverlayPermission();
        }
    }


    /**
     * Same pattern as checkAudioPermission for READ_CONTACTS and WRITE_CONTACTS: both must be
     * granted, and only then is contactGranted set to true.
     */
    private boolean checkContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission1 = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int hasPermission2 = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);

            if (hasPermission1 == PackageManager.PERMISSION_GRANTED && hasPermission2 == PackageManager.PERMISSION_GRANTED) {
                contactGranted = true;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Same pattern for READ_PHONE_STATE and CALL_PHONE, setting phoneGranted to true only when
     * both are granted.
     */
    private boolean checkPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission1 = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int hasPermission2 = checkSelfPermission(Manifest.permission.CALL_PHONE);
            if (hasPermission1 == PackageManager.PERMISSION_GRANTED && hasPermission2 == PackageManager.PERMISSION_GRANTED) {
                phoneGranted = true;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false as soon as any entry is not granted, and true for an empty array because the
     * loop never runs. Callers pass whichever storage group matches the API level, except one
     * debug log that always passes the pre-33 group.
     */
    private boolean hasStoragePermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both branches use REQUEST_EXTERNAL_STORAGE, so a single case in onRequestPermissionsResult
     * handles the result for either set.
     */
    protected void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionsCompat(audioMediaPermissions, REQUEST_EXTERNAL_STORAGE);
        } else {
            requestPermissionsCompat(storagePermissions, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns true as soon as any listed permission would show a rationale. It returns false when
     * none would, or when the array is empty. The contact case passes it the permissions array
     * from the result, so it covers both contact permissions.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean shouldShowContactRationale(String[] permissions) {
        boolean result = false;
        for (String permission : permissions) {
            result = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (result) {
                return true;
            }
        }
        return result;

    }

    /**
     * Builds a dialog whose buttons forward the dialog to the listener. Touching outside is
     * disabled, but the back key still cancels, and the cancel listener does nothing. Because the
     * message is joined to an empty string, a null message is shown as the text null. Nothing is
     * shown while the activity is finishing, and any exception is printed instead of thrown.
     */
    public void showPermissionDialog(
            String message,
            String positive,
            String negative,
            ADialogClicked clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("" + message)
                .setCancelable(true)
                .setPositiveButton(positive, (dialog, which) -> clickListener.onPositiveClick(dialog))
                .setNegativeButton(negative, (dialog, which) -> clickListener.onNegativeClick(dialog))
                .setOnCancelListener(dialogInterface -> {

                })
        ;
        AlertDialog dialog = builder.create();

        try {
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Override of the BaseActivity hook with the same any-of logic as shouldShowContactRationale.
     * The grant-all case calls it with the permissions array the system returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean shouldShowPermissionRationale(String[] permissions) {
        boolean result = false;
        for (String permission : permissions) {
            result = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (result) {
                return true;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Grant path: if the full set is already held, it goes straight to the overlay step.
        // Otherwise it requests the whole set for this API level, and the answer comes back as
        // REQUEST_ALL_PERMISSIONS.
        if (v.getId() == R.id.btn_grant) {
            grantRequested = true; // Flag set kiya

            if (hasAllPermissions()) {
                checkOverlayAndFinish();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this, permissionsApi33, REQUEST_ALL_PERMISSIONS);
                } else {
                    ActivityCompat.requestPermissions(this, legacyPermissions, REQUEST_ALL_PERMISSIONS);
                }
            }
        }

        // Skip checks only the four runtime flags and ignores overlayGranted, so it can close the
        // screen without the overlay. With any flag false, it shows a toast instead.
        if (v.getId() == R.id.btn_Skip) {
            if (audioGranted && storageGranted && contactGranted && phoneGranted) {
                finishWithGrant();
            } else {
                Toast.makeText(this, "Please Allow Permission which is required!!", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * The check calls near the top run before the views are found. That works because they only
     * set flags and never touch the boxes. The storage result is kept only in a local, so
     * storageGranted stays false until onResume or a storage result sets it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Cached once, because the API level cannot change while the screen is running.
        isQOrLater = isAndroidQOrLater();
        //storage

        boolean grantedStorage = hasStoragePermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? audioMediaPermissions : storagePermissions);

        // audio record
        boolean audio = checkAudioPermission();


        // contacts
        boolean contact = checkContactPermission();


        boolean phonePermission = checkPhonePermission();


        // The result of the g call for the overlay action. Only this line, the overlay row handler
        // and the overlay callback change overlayGranted; onResume does not refresh it.
        overlayGranted = Calldorado.g(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        storageBox = findViewById(R.id.cb_Storage);
        audioBox = findViewById(R.id.cb_Audio);
        contactBox = findViewById(R.id.cb_Contact);
        callBox = findViewById(R.id.cb_Call);
        overlayBox = findViewById(R.id.cb_Overlay);
        grantButton = findViewById(R.id.btn_grant);
        skipButton = findViewById(R.id.btn_Skip);


        // Both buttons share onClick, which compares view ids. Each row below gets its own method
        // reference.
        skipButton.setOnClickListener(this);

        skipButton.setVisibility(View.VISIBLE);
        grantButton.setOnClickListener(this);

        grantButton.setVisibility(View.VISIBLE);

        // Each row click runs a guarded request for just its own group. The overlay row is the
        // exception and goes through handleOverlayClick.
        findViewById(R.id.layout_storage).setOnClickListener(this::onStorageLayoutClick);


        findViewById(R.id.layout_record).setOnClickListener(this::onAudioLayoutClick);


        findViewById(R.id.layout_contact).setOnClickListener(this::onContactLayoutClick);


        findViewById(R.id.layout_Overlay).setOnClickListener(this::onOverlayLayoutClick);

        findViewById(R.id.layout_call).setOnClickListener(this::onPhoneLayoutClick);


        findViewById(R.id.layout_access);


        // These logs call the check methods again. That can set audio, contact or phone flags to
        // true but never to false. The storage log always checks the pre-33 group, whatever the
        // API level.
        Log.d("PermissionActivity", "Test onResume storage: " + hasStoragePermissions(storagePermissions));
        Log.d("PermissionActivity", "Test onResume contact: " + checkContactPermission());
        Log.d("PermissionActivity", "Test onResume audio: " + checkAudioPermission());
        Log.d("PermissionActivity", "Test onResume phone state: " + checkPhonePermission());
        Log.d("PermissionActivity", "Test onResume overlay: " + overlayGranted);

        Log.d("PermissionActivity", "Test onResume version: " + isAndroidQOrLater());

        // Adds the banner view from AHandler to the adsBanner container. Both callbacks are empty,
        // so the load outcome changes nothing on this screen.
        LinearLayout adsBanner = findViewById(R.id.adsBanner);
        adsBanner.addView(AHandler.getInstance().getBannerView(this, new OnBannerAdsIdLoaded() {
            @Override
            public void onBannerAdFailed() {

            }

            @Override
            public void onBannerAdLoaded() {

            }
        }));
    }

    /**
     * For each single group, success is judged by reading the grant state again rather than by
     * inspecting grantResults. The length check only rules out an empty result, which the platform
     * delivers when a request is interrupted. On refusal the handler shows a dialog and clears
     * that group's flag and box; the dialog does not block, so the clearing happens right away.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && hasStoragePermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? audioMediaPermissions : storagePermissions)) {
                    storageGranted = true;
                    storageBox.setChecked(true);
                } else {
                    // shouldShowStorageRationale returns the rationale state for WRITE_EXTERNAL_STORAGE.
                    // When it is false, the dialog offers the app details screen instead of asking
                    // again.
                    String message = !shouldShowStorageRationale() ? getResources().getString(R.string.dont_ask_permission_header) :
                            getResources().getString(R.string.storage_permission_header);

                    showPermissionDialog(
                            message,
                            getResources().getString(R.string.grant),
                            getResources().getString(R.string.deny), new ADialogClicked() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog) {

                                    // The rationale is read again when the button is pressed, not
                                    // reused from the message choice, so the action follows the
                                    // state at that moment.
                                    if (!shouldShowStorageRationale()) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        requestStoragePermission();
                                    }
                                    // The dialog is dismissed after either starting the settings
                                    // screen or asking again.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                    storageBox.setChecked(false);
                    storageGranted = false;
                }
            }
            break;
            case REQUEST_RECORD_AUDIO: {
                // checkAudioPermission sets audioGranted itself when both audio permissions are
                // held. The refusal branch clears the flag and box after showing the dialog.
                if (grantResults.length > 0 && checkAudioPermission()) {
                    audioGranted = true;
                    audioBox.setChecked(true);

                } else {
                    String message = !shouldShowAudioRationale() ? getResources().getString(R.string.dont_ask_permission_header) :
                            getResources().getString(R.string.record_audio_permission_header);

                    showPermissionDialog(
                            message,
                            getResources().getString(R.string.grant),
                            getResources().getString(R.string.deny), new ADialogClicked() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog) {

                                    if (!shouldShowAudioRationale()) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        requestAudioPermission();
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                    audioGranted = false;
                    audioBox.setChecked(false);
                }
            }
            break;

            // Grant-all result. If anything in the set is still missing, one dialog covers the
            // whole set. If everything is granted, the flags are still cleared and
            // checkOverlayAndFinish decides whether to finish. Either way the four boxes stay
            // unchecked until onResume re-reads them.
            case REQUEST_ALL_PERMISSIONS:
                if (grantResults.length > 0) {
                    if (!hasAllPermissions()) {

                        // Example: READ_CONTACTS refused with don't ask again, while RECORD_AUDIO
                        // can still show a rationale. The any-of check returns true, so the plain
                        // header is shown, and the positive button asks for the whole array again.
                        boolean showRationale = shouldShowPermissionRationale(permissions);
                        String message;
                        if (!showRationale) {
                            message = getResources().getString(R.string.dont_ask_permission_header);
                        } else {
                            message = getResources().getString(R.string.permission_header);
                        }

                        showPermissionDialog(
                                message,
                                getResources().getString(R.string.grant),
                                getResources().getString(R.string.deny), new ADialogClicked() {
                                    @RequiresApi(api = Build.VERSION_CODES.M)
                                    @Override
                                    public void onPositiveClick(DialogInterface dialog) {

                                        if (!shouldShowPermissionRationale(permissions)) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        } else {
                                            // Calls the platform requestPermissions directly
                                            // instead of ActivityCompat. That is why this callback
                                            // carries the API 23 annotation.
                                            requestPermissions(permissions, REQUEST_ALL_PERMISSIONS);
                                        }
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick(DialogInterface dialog) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });

                        resetPermissionFlags();

                    } else {
                        resetPermissionFlags();
                        checkOverlayAndFinish();
                    }
                }

                break;

            // The rationale comes from the returned permissions array, so a rationale for either
            // contact permission selects the contact header instead of the don't-ask text.
            case REQUEST_CONTACT_PERMISSION: {
                if (grantResults.length > 0 && checkContactPermission()) {
                    contactGranted = true;
                    contactBox.setChecked(true);

                } else {
                    boolean showRationale = shouldShowContactRationale(permissions);
                    String message;
                    if (!showRationale) {
                        message = getResources().getString(R.string.dont_ask_permission_header);
                    } else {
                        message = getResources().getString(R.string.contact_permission_header);
                    }


                    showPermissionDialog(
                            message,
                            getResources().getString(R.string.grant),
                            getResources().getString(R.string.deny), new ADialogClicked() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog) {

                                    if (!shouldShowContactRationale(permissions)) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        requestContactPermission();
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                    contactBox.setChecked(false);
                    contactGranted = false;
                }
            }
            break;

            case REQUEST_PHONE_PERMISSION: {
                // Follows the storage pattern. checkPhonePermission also sets phoneGranted when
                // both phone permissions are held.
                if (grantResults.length > 0 && checkPhonePermission()) {
                    phoneGranted = true;
                    callBox.setChecked(true);
                } else {
                    // shouldShowPhoneRationale reads the rationale for READ_PHONE_STATE only, even
                    // though CALL_PHONE is requested alongside it.
                    String message = !shouldShowPhoneRationale() ? getResources().getString(R.string.dont_ask_permission_header) :
                            getResources().getString(R.string.call_phone_permission_header);

                    showPermissionDialog(
                            message,
                            getResources().getString(R.string.grant),
                            getResources().getString(R.string.deny), new ADialogClicked() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog) {

                                    // As in the other cases, the rationale is read again at click
                                    // time, so a state change since the dialog opened picks the
                                    // matching action.
                                    if (!shouldShowPhoneRationale()) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        requestPhonePermission();
                                    }

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                    phoneGranted = false;
                    callBox.setChecked(false);
                }
            }
            break;
        }
    }

    /**
     * Runs after onCreate and each time the screen returns, including from the settings screen the
     * dialogs open. It only switches flags and boxes on, never off. Then updateButtonStates may
     * close the screen if the user has tapped grant.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (hasStoragePermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? audioMediaPermissions : storagePermissions)) {
            storageGranted = true;
            storageBox.setChecked(true);
        }

        if (checkContactPermission()) {
            contactGranted = true;
            contactBox.setChecked(true);
        }

        if (checkAudioPermission()) {
            audioGranted = true;
            audioBox.setChecked(true);
        }

        if (checkPhonePermission()) {
            phoneGranted = true;
            callBox.setChecked(true);
        }

        updateButtonStates();
    }


    /**
     * Q is API 29. Only onCreate and a debug log read this.
     */
    private boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }


    /**
     * Starts the h call with a callback. The callback's boolean sets overlayGranted and the
     * overlay box to match, whether true or false.
     */
    private void requestOverlayPermission() {
        Calldorado.h(PermissionActivity.this, new Calldorado.OverlayCallback() {
            @Override
            public void a(boolean result) {
                if (result) {
                    overlayGranted = true;
                    overlayBox.setChecked(true);
                } else {
                    overlayGranted = false;
                    overlayBox.setChecked(false);
                }
            }
        });
    }

    /**
     * Row listeners take a View so they can serve as View.OnClickListener method references; the
     * view itself is not used.
     */
    private void onStorageLayoutClick(android.view.View v) {
        requestStorageIfNeeded();
    }

    private void onAudioLayoutClick(android.view.View v) {
        requestAudioIfNeeded();
    }

    private void onContactLayoutClick(android.view.View v) {
        requestContactsIfNeeded();
    }

    private void onOverlayLayoutClick(android.view.View v) {
        handleOverlayClick();
    }

    private void onPhoneLayoutClick(android.view.View v) {
        requestPhoneIfNeeded();
    }

    /**
     * Override of the BaseActivity hook. It forwards to ActivityCompat, and the answer arrives in
     * onRequestPermissionsResult under the given code.
     */
    @Override
    public void requestPermissionsCompat(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this,
                permissions, requestCode);
    }

    /**
     * Requests both audio permissions under one code. The result case checks both through
     * checkAudioPermission, so both must be granted to count.
     */
    protected void requestAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS},
                REQUEST_RECORD_AUDIO);
    }

    /**
     * The array order has no effect. The contact result case requires both contact permissions
     * through checkContactPermission.
     */
    protected void requestContactPermission() {
        ActivityCompat.requestPermissions(this, new String[]{

                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS},
                REQUEST_CONTACT_PERMISSION);
    }

    protected void requestPhonePermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE
                },
                REQUEST_PHONE_PERMISSION);
    }

    /**
     * Looks only at RECORD_AUDIO and not at MODIFY_AUDIO_SETTINGS. Both the audio dialog's message
     * and its positive button use this.
     */
    public boolean shouldShowAudioRationale() {

        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Both the phone dialog's message choice and its positive button call this, so the two always
     * agree for the same state.
     */
    public boolean shouldShowPhoneRationale() {

        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
    }


    /**
     * This checks the rationale for the permission the storage request asks for on this API level:
     * READ_MEDIA_AUDIO from TIRAMISU on, WRITE_EXTERNAL_STORAGE before.
     */
    public boolean shouldShowStorageRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Only calls super. onResume runs after a restart and does the refreshing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Callback for showPermissionDialog. Both methods receive the dialog so each handler can
     * dismiss it itself; the dialog does not dismiss on its own here.
     */
    interface ADialogClicked {
        void onPositiveClick(DialogInterface dialog);

        void onNegativeClick(DialogInterface dialog);
    }
}
