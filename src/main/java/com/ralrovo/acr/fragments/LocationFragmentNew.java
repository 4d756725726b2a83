/*
 * Shows a phone-number field with a track button above a list of previously tracked numbers.
 * onViewCreated binds the views, wires the keyboard action, track button, call-log button and
 * clear-history row, creates TestResultAdapter with this fragment as its listener, and asks
 * TrackHelper for every stored entry, which arrives through onTrackFiltersLoaded. The track
 * button, the keyboard action and onNumberTracked all lead into trackEnteredNumber. That method
 * validates the trimmed text and then shows the parent progress indicator, which onPause
 * dismisses. Clearing history goes through a Yes/No dialog that calls TrackHelper.clearAll with
 * this fragment as the listener.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.adapter.TestResultAdapter;
import com.ralrovo.acr.base.BaseFragment;
import com.ralrovo.acr.db.TrackHelper;
import com.ralrovo.acr.db.TrackHistoryFilter;
import com.ralrovo.acr.interfaces.TrackNumberListener;
import com.ralrovo.acr.utils.AppUtils;

import java.util.List;

public class LocationFragmentNew extends BaseFragment implements TrackNumberListener {


    /**
     * The one input whose trimmed text trackEnteredNumber reads; onNumberTracked and
     * onActivityResult also write into it.
     */
    private EditText numberInput;
    private FirebaseAnalytics analytics;
    private TestResultAdapter resultAdapter;
    private ListView resultList;
    private TextView noHistoryText;
    /**
     * Tappable row that opens the clear-history dialog; onTrackFiltersLoaded shows it only when
     * there is at least one entry.
     */
    private RelativeLayout clearHistoryLayout;
    private TextView noHistoryTitle;

    /**
     * method to clear numberTrack history
     */
    private void showClearHistoryDialog() {
        // Every getActivity() call here expects the fragment to still be attached when the row is
        // tapped.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.clear_history));
        dialogBuilder.setMessage(getActivity().getResources().getString(R.string.are_you_sure_want_to_clear_history));

        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // calling this method from db handler to clear history
                TrackHelper.getInstance().clearAll(getActivity(), LocationFragmentNew.this);

                // The dialog closes right after the clear request; the fragment is passed as the
                // listener, so the list is not touched here.
                dialogInterface.cancel();
            }
        });

        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * @param phoneNumber
     * @return true if the number is not empty
     */
    private boolean isNumberNonEmpty(String phoneNumber) {
        // Only a zero length fails, so a single character such as "5" returns true; on failure the
        // field shows error_valid_number_10.
        if (phoneNumber.length() < 1) {
            numberInput.setError(getString(R.string.error_valid_number_10));
            return false;
        }

        return true;
    }

    /**
     * Accepts action id 100 or IME_ACTION_SEARCH; returning true consumes the action so the
     * keyboard's default handling is skipped, while false lets any other action proceed.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Check for the track action
        if (actionId == 100 || actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Make sure the number you have entered is valid
            trackEnteredNumber();
            return true;
        }
        return false;
    }

    private void onCallLogClicked(View view) {
        openCallLog();
    }

    private void openCallLog() {
    }

    private void onTrackClicked(Button btnTrack, Animation anim, View view) {
        // Tracking runs before the animation and the analytics event, so a click that fails
        // validation still animates and is still logged.
        Log.d("TAG", "locationFragmentNew: ");
        trackEnteredNumber();
        btnTrack.startAnimation(anim);
        AppUtils.logIntEvent(analytics, "Track_Mobile_Locator", view.getId(), "AN_CLick_on_Mobile_number_Track_Button");
    }

    private void trackEnteredNumber() {

        Log.d("TAG", "trackNumber: " + 0);

        // Trimming makes input such as "   " count as empty, so it gets the blank-number error.
        String phone = numberInput.getText().toString().trim();

        // invalid if phone number is empty
        if (TextUtils.isEmpty(phone)) {
            numberInput.setError(getString(R.string.error_valid_number_blank));
            numberInput.requestFocus();
            return;

        } else if (!isNumberNonEmpty(phone)) {
            numberInput.requestFocus();
            return;
        }

        // Clears any earlier error once the number has passed both checks.
        numberInput.setError(null);

        // For a valid number the only visible effect is the progress indicator, which stays up
        // until onPause dismisses it.
        showParentProgress();
    }

    @Override
    public void onNumberTracked(String number) {
        // fill text
        numberInput.setText("" + number);

        // Writing the text first means the validation checks the tracked number, not whatever was
        // typed before.
        trackEnteredNumber();
    }

    @Override
    public void onTrackFiltersLoaded(List<TrackHistoryFilter> trackHistoryFilters) {

        // Both branches pass the list to the adapter, even when it is null or empty, so the rows
        // always match the latest load; only the visibility differs: with entries the title and
        // clear row show, without them the no-history text shows.
        if (trackHistoryFilters != null && trackHistoryFilters.size() > 0) {
            resultAdapter.setTracks(trackHistoryFilters);
            noHistoryText.setVisibility(View.GONE);
            noHistoryTitle.setVisibility(View.VISIBLE);
            clearHistoryLayout.setVisibility(View.VISIBLE);

        } else {
            resultAdapter.setTracks(trackHistoryFilters);
            noHistoryText.setVisibility(View.VISIBLE);
            noHistoryTitle.setVisibility(View.GONE);
            clearHistoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only for request code 100 with RESULT_OK and a "number" extra; the cursor then
        // moves to the end of the inserted number.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data.hasExtra("number")) {
            String phone = data.getStringExtra("number");
            if (phone != null) {
                numberInput.setText(phone);
                numberInput.setSelection(phone.length());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the locator menu does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_locator, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item calls showAd from BaseFragment and consumes the event.
        if (item.getItemId() == R.id.action_setting) {
            showAd();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause calls dismissParentProgress, whether or not a track was started.
        dismissParentProgress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get instance of firebase analytics
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Every view field used by callbacks is bound in this method before the history load
        // starts at its end.
        numberInput = view.findViewById(R.id.et_number);
        numberInput.setOnEditorActionListener(this::onEditorAction);

        noHistoryTitle = view.findViewById(R.id.tv_no_history_title);
        clearHistoryLayout = view.findViewById(R.id.rl_clear_history);

        // define animation
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_zoomin);

        Button btnTrack = view.findViewById(R.id.btn_track);
        // The lambda passes the same button twice: once for the animation and once as the clicked
        // view whose id is logged.
        btnTrack.setOnClickListener(btn -> onTrackClicked(btnTrack, anim, btn));
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // On API 19 and below the button background is set to colorAccent explicitly.
        if (currentapiVersion <= android.os.Build.VERSION_CODES.KITKAT) {
            btnTrack.setBackgroundColor(ContextCompat.getColor(btnTrack.getContext(), R.color.colorAccent));
        }
        if (currentapiVersion <= android.os.Build.VERSION_CODES.KITKAT) {
            btnTrack.setBackgroundColor(ContextCompat.getColor(btnTrack.getContext(), R.color.colorAccent));
        }
        ImageButton imgBtnCallLog = view.findViewById(R.id.img_btn_call_log);
        imgBtnCallLog.setOnClickListener(this::onCallLogClicked);

        noHistoryText = view.findViewById(R.id.tv_no_history);

        // Looks up the same row bound earlier and attaches the click listener that opens the
        // confirmation dialog.
        clearHistoryLayout = view.findViewById(R.id.rl_clear_history);
        clearHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearHistoryDialog();
            }
        });

        resultList = view.findViewById(R.id.listViewResult);
        // The adapter gets this fragment as its TrackNumberListener.
        resultAdapter = new TestResultAdapter(getActivity(), this);
        resultList.setAdapter(resultAdapter);

        // Requested last so noHistoryText, noHistoryTitle, clearHistoryLayout and resultAdapter
        // are all set before onTrackFiltersLoaded can use them.
        TrackHelper.getInstance().getAll(getActivity(), this);

    }
}
