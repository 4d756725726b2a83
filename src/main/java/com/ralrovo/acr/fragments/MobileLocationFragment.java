/*
 * Lets the user type or pick a phone number, validates it, records it in the tracked-number
 * history and passes it to the Calldorado SDK with a progress indicator and a six-second timeout.
 * onViewCreated binds views and asks TrackHelper for stored history, which arrives in
 * onTrackFiltersLoaded. The call-log button starts CallLogActivity for a result, and
 * onActivityResult writes the returned number into the field. The button, the keyboard action and
 * onNumberTracked all lead into trackEnteredNumber. The SDK listener callbacks share
 * timeoutHandler and timeoutRunnable: one arms the timeout, two dismiss progress and cancel it,
 * and onDestroyView cancels anything still pending.
 */
package com.ralrovo.acr.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calldorado.Calldorado;
import com.calldorado.search.manual_search.CDOPhoneNumber;
import com.calldorado.search.manual_search.CDOSearchProcessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.CallLogActivity;
import com.ralrovo.acr.adapter.TestResultAdapter;
import com.ralrovo.acr.base.BaseFragment;
import com.ralrovo.acr.db.TrackHelper;
import com.ralrovo.acr.db.TrackHistoryFilter;
import com.ralrovo.acr.interfaces.TrackNumberListener;
import com.ralrovo.acr.utils.AppUtils;

import engine.app.adshandler.AHandler;

import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class MobileLocationFragment extends BaseFragment implements TrackNumberListener {


    private EditText numberInput;
    private FirebaseAnalytics analytics;
    private TestResultAdapter resultAdapter;
    private ListView resultList;
    private TextView noHistoryText;
    private RelativeLayout clearHistoryLayout;
    private TextView noHistoryTitle;

    /**
     * Rebuilt on the main looper each time startTimeout runs; removeCallbacks must be given the
     * same timeoutRunnable that was posted, or the pending run is not cancelled.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    private int searchAttempts = 0;

    /**
     * method to clear numberTrack history
     */
    private void showClearHistoryDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.clear_history));
        dialogBuilder.setMessage(getActivity().getResources().getString(R.string.are_you_sure_want_to_clear_history));

        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // calling this method from db handler to clear history
                TrackHelper.getInstance().clearAll(getActivity(), MobileLocationFragment.this);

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
        // Only a zero length fails, so a single character passes here; the ten-character rule is
        // checked later in trackEnteredNumber.
        if (phoneNumber.length() < 1) {
            numberInput.setError(getString(R.string.error_valid_number_10));
            return false;
        }

        return true;
    }

    /**
     * The keyboard action counts as a track request when its id equals the R.integer.track
     * resource or IME_ACTION_SEARCH; returning true consumes it.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Check for the track action
        if (actionId == getResources().getInteger(R.integer.track) || actionId == EditorInfo.IME_ACTION_SEARCH) {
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
        // Request code 100 must match the check in onActivityResult, or the picked number is
        // ignored.
        startActivityForResult(new Intent(getActivity(), CallLogActivity.class), 100);
    }

    private void onTrackClicked(Button btnTrack, Animation anim, View view) {
        Log.d("TAG", "locationFragment: ");
        trackEnteredNumber();
        btnTrack.startAnimation(anim);
        AppUtils.logIntEvent(analytics, "Track_Mobile_Locator", view.getId(), "AN_CLick_on_Mobile_number_Track_Button");
    }

    /**
     * Both strings are formatted from one Date, so the date and the time describe the same
     * instant; for example, 9:05 pm gives a time of "21:05:00". The row is inserted with this
     * fragment as the TrackHelper listener.
     */
    private void saveHistory(String phoneNumber) {
        TrackHistoryFilter trackHistoryFilter = new TrackHistoryFilter();
        Date date = Calendar.getInstance().getTime();
        String curDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
        trackHistoryFilter.setContactNumber(phoneNumber);
        trackHistoryFilter.setCreatedDate(curDate);
        trackHistoryFilter.setCreatedTime(time);
        TrackHelper.getInstance().insert(getActivity(), trackHistoryFilter, this);
    }

    /**
     * Has one DISMISS button and is shown only from callback G.
     */
    private void showLimitExceededDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.limit_exceed_message));
        dialogBuilder.setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });


        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Each call replaces the handler, so the runnable posted on the old handler can be removed
     * only before this call, as callback B does. The delay is 6000 ms, which is six seconds.
     */
    private void startTimeout() {
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(timeoutRunnable, 6000L);
    }

    /**
     * A one-element array so the anonymous listener can change it; callback B sets it to true.
     */
    final boolean[] searchPending = {false};

    private void trackEnteredNumber() {

        Log.d("TAG", "trackNumber2: ");

        // Trimming makes input such as "   " count as empty, so it gets the blank-number error.
        String phone = numberInput.getText().toString().trim();

        // invalid if phone number is empty
        if (TextUtils.isEmpty(phone)) {
            numberInput.setError(getString(R.string.error_valid_number_blank));
            numberInput.requestFocus();
            return;

        } else {
            Log.d("TAG", "trackNumber3: ");
        }
        if (!isNumberNonEmpty(phone)) {
            numberInput.requestFocus();
            return;
        }
        Log.d("TAG", "trackNumber4: ");
        numberInput.setError(null);

        // Length counts every character, not only digits: "98765 43210" is 11 characters and
        // passes, while "987654321" is 9 and fails.
        if (phone.length() < 10) {
            numberInput.setError(getString(R.string.error_valid_number_10));
            numberInput.requestFocus();
            return;
        }

        // The number is saved to history before the search runs, so every number that passes
        // validation is stored whatever the search outcome.
        showParentProgress();
        saveHistory(phone);
        // The number is wrapped in CDOPhoneNumber and passed with a listener whose four callbacks
        // below control the progress indicator and the timeout.
        Calldorado.k(getActivity(), new CDOPhoneNumber(phone), new CDOSearchProcessListener() {
            @Override
            public void B() {
                Log.d("TAG", "trackNumber5:  " + phone);
                // Cancels the previous timeout on the old handler before a new runnable replaces
                // it, so repeated B calls restart the six-second window instead of stacking runs.
                searchPending[0] = true;
                if (timeoutHandler != null)
                    timeoutHandler.removeCallbacks(timeoutRunnable);

                // gives up waiting for the search after a fixed delay
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("TAG", "trackNumber6: abbbb ");
                        // When the timeout fires, it shows a retry toast and dismisses both
                        // progress indicators.
                        Toast.makeText(getActivity(), "Try again after some time", Toast.LENGTH_LONG).show();
                        dismissParentProgress();
                        dismissProgress();
                    }
                };
                startTimeout();
            }


            @Override
            public void G(String message) {
                // G dismisses progress, shows the limit dialog and cancels the pending timeout so
                // its toast does not follow.
                dismissParentProgress();

                Log.d("TAG", "trackNumber7: " + message);

                showLimitExceededDialog();
                try {
                    if (timeoutHandler != null)
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                    DriverManager.println("exception splash 1 $e");
                }

            }

            @Override
            public void i(boolean b) {
                // i dismisses progress, empties the field and cancels the pending timeout.
                dismissParentProgress();
                clearInput();

                try {
                    if (timeoutHandler != null)
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                    DriverManager.println("exception splash 1 $e");
                }
                Log.d("TAG", "trackNumber6: ");
                Log.d("MobileLocationFragment", "Test onSearchSuccess");
            }

            @Override
            public void A(String s) {
                // A only logs, leaving the progress indicator and any timeout as they are.
                Log.d("TAG", "trackNumber8: ");
            }
        });
    }


    /**
     * The null check lets this run even when the field has not been bound.
     */
    public void clearInput() {
        if (numberInput != null) {
            numberInput.setText("");
            numberInput.setError(null);
        }
    }

    @Override
    public void onNumberTracked(String number) {

        // Item callback: the number is written into the field and then validated and searched like
        // typed input.
        Log.d("TAG", "onClickItem: " + 0);
        Log.d("TAG", "onClickItemvalue1: " + 1);
        // fill text
        numberInput.setText("" + number);

        trackEnteredNumber();
    }

    @Override
    public void onTrackFiltersLoaded(List<TrackHistoryFilter> trackHistoryFilters) {

        // Both branches pass the list to the adapter, even when it is null or empty; only the
        // visibility of the no-history text, the title and the clear row differs.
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
        // Acts only for request code 100 from openCallLog, with RESULT_OK and a "number" extra;
        // the cursor moves to the end of the number.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data.hasExtra("number")) {
            String phone = data.getStringExtra("number");
            numberInput.setText(phone);
            numberInput.setSelection(phone.length());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called so the locator menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_locator, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_setting) {
            // The settings item calls Calldorado.c with the activity, then AHandler's showFullAds
            // with false, and consumes the event.
            Calldorado.c(getActivity());
            AHandler.getInstance().showFullAds(getActivity(), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending timeout so its toast and progress dismissal do not run after the view
        // is gone.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get instance of firebase analytics
        analytics = FirebaseAnalytics.getInstance(getContext());
        numberInput = view.findViewById(R.id.et_number);
        numberInput.setOnEditorActionListener(this::onEditorAction);

        noHistoryTitle = view.findViewById(R.id.tv_no_history_title);
        clearHistoryLayout = view.findViewById(R.id.rl_clear_history);

        // define animation
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.new_zoomin);

        Button btnTrack = view.findViewById(R.id.btn_track);
        btnTrack.setOnClickListener(btn -> onTrackClicked(btnTrack, anim, btn));
        int currentapiVersion = Build.VERSION.SDK_INT;
        // On API 19 and below the button background is set to colorAccent explicitly.
        if (currentapiVersion <= Build.VERSION_CODES.KITKAT) {
            btnTrack.setBackgroundColor(ContextCompat.getColor(btnTrack.getContext(), R.color.colorAccent));
        }
        ImageButton imgBtnCallLog = view.findViewById(R.id.img_btn_call_log);
        imgBtnCallLog.setOnClickListener(this::onCallLogClicked);

        noHistoryText = view.findViewById(R.id.tv_no_history);

        // Looks up the same row bound earlier and attaches the listener that opens the
        // clear-history confirmation.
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

        // Requested last so every view used in onTrackFiltersLoaded is already bound.
        TrackHelper.getInstance().getAll(getActivity(), this);

    }
}
