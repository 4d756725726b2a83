/*
 * Serves as the common parent of the app's activities, bundling shared dialogs, permission checks,
 * toasts, keyboard hiding and ad calls. A static flag shared by every subclass drives a password
 * lock: onStop raises it, while onResume, onBackPressed and onUserInteraction clear it. When a
 * restart follows a stop with no later resume, interaction or back press, PasswordPageActivity
 * opens if the preference is on. The edit-number dialog keeps its text field in an instance field.
 * That lets the contact-picker result arriving in onActivityResult with request code 100 fill the
 * field before the OK button saves it.
 */
package com.ralrovo.acr.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.PasswordPageActivity;
import com.ralrovo.acr.adapter.LanguageAdapter;
import com.ralrovo.acr.interfaces.OnUpdateNumberListener;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.Prefs;

import engine.app.adshandler.AHandler;
import engine.app.server.v2.Slave;
import engine.app.serviceprovider.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static so one value is shared by all subclass instances; true means a stop happened since
     * the last resume, interaction or back press.
     */
    private static boolean passwordLockPending;
    /**
     * Read from the launch intent in onCreate; stays false when the extra is missing or reading it
     * throws.
     */
    private boolean fromCallDorado;
    /**
     * Set only while the edit-number dialog is open and reset to null on save or cancel; the
     * picker result and save paths do nothing while it is null.
     */
    private EditText numberEditText;
    /**
     * Holds the single progress dialog; showProgressDialog dismisses any previous one before
     * replacing it.
     */
    private Dialog progressDialog;

    // Static method for first option selected
    private static void onFirstOptionSelected(RadioButton rb1, RadioButton rb2, Button pickButton, View v) {
        // Choosing the first option hands off to the pick button, whose listener runs
        // pickContactNumber and opens the contact picker.
        rb1.setChecked(true);
        rb2.setChecked(false);
        pickButton.performClick();
    }

    // Static method for second option selected
    private static void onSecondOptionSelected(RadioButton rb1, RadioButton rb2, View v) {
        rb1.setChecked(false);
        rb2.setChecked(true);
    }

    // Method for handling number field click
    private static void onNumberFieldClicked(RadioButton rb1, RadioButton rb2, View v) {
        // Tapping the text field selects the second option, the same state onSecondOptionSelected
        // sets.
        rb1.setChecked(false);
        rb2.setChecked(true);
    }

    // Method to handle contact pick
    private void pickContactNumber(RadioButton rb1, RadioButton rb2, View v) {
        rb1.setChecked(true);
        rb2.setChecked(false);
        // Request code 100 is what onActivityResult checks to route the picked contact back to
        // handleContactPickResult.
        Intent phoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(phoneIntent, 100);
    }

    // Method to save edited number
    private void saveEditedNumber(CallRecordInfo callRecordInfo, OnUpdateNumberListener onUpdateNumberListener, DialogInterface dialog, int which) {
        if (numberEditText != null) {
            String newNumber = numberEditText.getText().toString().trim();
            // Saves only when the text is non-empty after trimming and differs from the stored
            // number; e.g. stored 5551234 with field text " 5551234 " trims to the same value and
            // skips the update.
            if (newNumber.length() > 0 && !callRecordInfo.phoneNumber.equals(newNumber)) {
                AppUtils.updatePhoneNumber(callRecordInfo, newNumber, onUpdateNumberListener);
            }
            // Cleared after OK so a late picker result no longer writes into the closed dialog's
            // field.
            numberEditText = null;
        }
    }

    // Method to handle contact pick result
    private void handleContactPickResult(View v, Intent data) {
        // A null field means the dialog was already saved or cancelled, so the picked contact is
        // dropped.
        if (numberEditText == null) return;

        Uri contactData = data.getData();
        if (contactData == null) {
            showToastResource(R.string.number_not_valid);
            return;
        }

        // Only the first row's number column is read; every failure path shows the same not-valid
        // toast and leaves the field unchanged.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME};

        Cursor cursor;
        try {
            cursor = getContentResolver().query(contactData, projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            showToastResource(R.string.number_not_valid);
            return;
        }

        if (cursor == null) {
            showToastResource(R.string.number_not_valid);
            return;
        }

        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (columnIndex == -1) {
            showToastResource(R.string.number_not_valid);
            return;
        }

        String number = cursor.getString(columnIndex);
        cursor.close();

        if (TextUtils.isEmpty(number)) {
            showToastResource(R.string.number_not_valid);
            return;
        }

        numberEditText.setText(number);
        // Cursor moved to the end so further typing appends to the picked number.
        numberEditText.setSelection(numberEditText.length());
    }

    public void showAdIfAllowed() {
        // Passes true only when the flag string is exactly "1"; null, empty or any other value
        // passes false.
        if (Slave.fullAdsFlag != null && !Slave.fullAdsFlag.equals("") && Slave.fullAdsFlag.equals("1")) {
            AHandler.getInstance().showFullAds(BaseActivity.this, true);
        } else {
            AHandler.getInstance().showFullAds(BaseActivity.this, false);
        }
    }

    public void showLanguageDialog(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // The saved position, default 0, preselects the adapter row; picking a row stores it,
        // applies that language and relaunches the main activity.
        LanguageAdapter adapter = new LanguageAdapter(context, Prefs.getInt(context, "PREF_LANGUAGE_POSTION", 0));
        alert.setAdapter(adapter, (dialog, which) -> {
            Prefs.putInt(context, "PREF_LANGUAGE_POSTION", which);
            AppUtils.changeLanguage(context, which);
            AppUtils.launchMainActivity(context);
        });

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_list_title, null);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.select_language));
        alert.setCustomTitle(view);

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    protected void hideKeyboardOfFocus() {
        // Falls back from the focused view to the content root and then the decor root, since
        // hiding only needs some view's window token.
        View v = getCurrentFocus();
        if (v == null) {
            v = findViewById(android.R.id.content);
            if (v == null) {
                // Use any underlying activity current existing view
                v = getWindow().getDecorView().getRootView();
            }
        }
        hideKeyBoard(v);
    }

    protected void dismissProgressDialog() {
        try {
            // Exceptions are only logged so a failed dismiss never crashes the caller.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.cancel();
                progressDialog.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Boolean hasAllPermissions(String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat
                    .checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean shouldShowPermissionRationale(String[] permissions) {
        // Returns true as soon as any permission needs a rationale; an empty array returns false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    public void showConfirmDialog(String msg,
                                  String positive,
                                  String negative,
                                  ADialogClicked listener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                this, R.style.AlertDialogCustomNew);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Concatenating with an empty string turns a null msg into the text "null" rather than
        // passing null.
        builder.setMessage("" + msg);
        builder.setCancelable(true);
        builder.setPositiveButton(positive,
                (dialog, which) -> {
                    listener.onPositiveClick(dialog);
                });
        builder.setNegativeButton(negative,
                (dialog, which) -> {
                    listener.onNegativeClick(dialog);
                });
        // Back press cancels the dialog without calling either listener method, because this
        // cancel listener is empty; outside taps are disabled below.
        builder.setOnCancelListener(dialog -> {
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        try {
            alert.setCanceledOnTouchOutside(false);
            // Skips showing when the activity is finishing, since a dialog needs a live window.
            if (!isFinishing()) {
                alert.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showEditNumberDialog(CallRecordInfo callRecordInfo,
                                     OnUpdateNumberListener onUpdateNumberListener) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_update_number, null);
        // Stored in the field so the picker result and the OK handler can reach this dialog's
        // text.
        numberEditText = v.findViewById(R.id.etNumber);
        Button pickButton = v.findViewById(R.id.iv_pick_number);
        RadioButton rb1 = v.findViewById(R.id.rb1);
        RadioButton rb2 = v.findViewById(R.id.rb2);

        rb1.setOnClickListener(view -> onFirstOptionSelected(rb1, rb2, pickButton, view));
        rb2.setOnClickListener(view -> onSecondOptionSelected(rb1, rb2, view));
        numberEditText.setText(callRecordInfo.phoneNumber);
        numberEditText.setSelection(numberEditText.length());
        numberEditText.setOnClickListener(view -> onNumberFieldClicked(rb1, rb2, view));
        pickButton.setOnClickListener(view -> pickContactNumber(rb1, rb2, view));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit Contact");

        builder.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> {
                    saveEditedNumber(callRecordInfo, onUpdateNumberListener, dialog, which);
                });
        // Cancelling drops the field reference so a later picker result is ignored.
        builder.setOnCancelListener(dialog -> {
            numberEditText = null;
        });
        builder.setView(v);
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showProgressDialog() {
        Log.d("RecordingListFragment", "Test loadRecordings...loading");
        try {
            // Any previous dialog is dismissed first so replacing the field never leaves an old
            // one on screen with no reference to it.
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            progressDialog = new Dialog(this, R.style.TransDialog);
            progressDialog.setContentView(R.layout.view_progress_dialog);
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyBoard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picks with request code 100 and non-null data reach the handler;
        // everything else goes only to the superclass.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            handleContactPickResult(numberEditText, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after the superclass handles back, so the previous in-app activity's onRestart
        // does not open the password page.
        passwordLockPending = false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for every subclass.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            fromCallDorado = getIntent().getBooleanExtra("PARAM_FROM_CALL_DORADO", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Applies the saved language index, default 0, during creation so layouts a subclass
        // inflates after super.onCreate use it.
        AppUtils.changeLanguage(this, Prefs.getInt(this, "PREF_LANGUAGE_POSTION", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notifies the ad handler on every activity destroy, not only the last one.
        AHandler.getInstance().onAHandlerDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled by setActionBarTitle behaves like back, so it also clears the
            // lock flag.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Example: pressing Home runs onStop, setting the flag; returning runs onRestart with it
        // still true, so the password page opens when PREF_SHOW_PASSWORD is on. The flag is then
        // cleared either way.
        if (passwordLockPending && Prefs.getBoolean(this, "PREF_SHOW_PASSWORD", false)) {
            startActivity(new Intent(this, PasswordPageActivity.class));
        }
        passwordLockPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume ends a pending lock, so only a later stop can set it again.
        passwordLockPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on every stop; whether it is still set when onRestart runs decides the lock.
        passwordLockPending = true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event in a running activity clears the flag.
        passwordLockPending = false;
    }

    protected void setActionBarTitle(String title) {
        // Uses the AppCompat action bar; no-op when there is none.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow instead of the app icon; taps arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public View getNativeAdView() {
        return AHandler.getInstance().getNativeAd(this);
    }

    public View getBannerAdView() {
        return AHandler.getInstance().getBannerAd(this);
    }

    public boolean isAdsAllowed() {
        // Ads are allowed until Slave.hasPurchased reports a purchase for this context.
        return !Slave.hasPurchased(this);
    }

    public boolean isFromCallDorado() {
        // Reflects the boolean extra read once in onCreate.
        return fromCallDorado;
    }

    public void requestPermissionsCompat(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    protected void showToastResource(int resid) {
        Toast.makeText(this, getResources().getString(resid), Toast.LENGTH_SHORT).show();
    }

    protected void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback pair for showConfirmDialog; each method receives the dialog so the listener can
     * close it.
     */
    public interface ADialogClicked {
        void onPositiveClick(DialogInterface dialog);

        void onNegativeClick(DialogInterface dialog);
    }

    public void showAdNonPersonalized() {
        // Always passes false, unlike showAdIfAllowed, which checks the flag.
        AHandler.getInstance().showFullAds(BaseActivity.this, false);
    }

    /**
     * Dialog button listener that cancels the dialog, then opens the Play Store via Utils for the
     * held activity.
     */
    static class OpenPlayStoreClickListener implements DialogInterface.OnClickListener {
        BaseActivity activity;

        public OpenPlayStoreClickListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            new Utils().openPlayStore(this.activity);
        }
    }

    /**
     * Dialog button listener that cancels the dialog and then finishes the held activity.
     */
    static class FinishClickListener implements DialogInterface.OnClickListener {
        BaseActivity activity;

        public FinishClickListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            this.activity.finish();
        }
    }

}
