package com.ralrovo.acr.callrado;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.calldorado.ui.aftercall.CallerIdActivity;
import com.calldorado.ui.views.custom.CalldoradoCustomView;
import com.ralrovo.acr.R;
import com.ralrovo.acr.interfaces.OnRecordingListener;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.utils.AppUtils;
import com.ralrovo.acr.utils.RecordingList;

import java.io.File;
import java.util.List;

/**
 * After-call view offering play, share and voice actions for the most recent recording.
 */
public class AfterCallCustomView extends CalldoradoCustomView implements View.OnClickListener {
    private Context context;

    /**
     * VOICE is handled directly in onClick; doRecordingAction does nothing for it.
     */
    private enum RecordingAction {
        PLAY,
        SHARE,
        VOICE
    }

    public AfterCallCustomView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getRootView() {
        // Inflate the layout using the provided context and root container
        RelativeLayout rootView = (RelativeLayout) View.inflate(context, R.layout.callrado_fragment_aftercall, getRelativeViewGroup());

        // Find the CardViews in the inflated layout
        CardView cvPlay = rootView.findViewById(R.id.cv_play);
        CardView cvShare = rootView.findViewById(R.id.cv_share);
        CardView cvVoiceCall = rootView.findViewById(R.id.cv_voice);

        // Set click listeners for the CardViews
        cvPlay.setOnClickListener(this);
        cvShare.setOnClickListener(this);
        cvVoiceCall.setOnClickListener(this);

        // Return the root view containing the CardViews
        return rootView;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cv_play:
                doAction(context, RecordingAction.PLAY);
                break;
            case R.id.cv_share:
                doAction(context, RecordingAction.SHARE);
                break;
            case R.id.cv_voice:
                // Opens home in voice mode without loading recordings.
                AppUtils.openHomeWithVoice(context);
                finishCurrentPage();
                break;
        }
    }

    /**
     * Loads the recording list and acts on the first entry once ready. The listener removes itself
     * after its first callback, so each click acts once.
     */
    private void doAction(Context context, RecordingAction action) {
        // Start loading the recording list
        RecordingList.getInstance().startLoading(this.context);
        // Add a listener to handle the recordings ready event
        RecordingList.getInstance().addListener(new OnRecordingListener() {
            @Override
            public void onRecordingsReady(List<CallRecordInfo> recordInfoList, boolean success) {
                // Stays null for a null or empty list, which leads to the file-not-found toast.
                File recordingFile = null;
                // Check if the recording list is not null and has at least one element
                if (recordInfoList != null && recordInfoList.size() != 0) {
                    // Get the file from the first recording in the list
                    recordingFile = recordInfoList.get(0).file;
                }
                // Perform the recording action (play or share)
                doRecordingAction(context, recordingFile, action);
                // Remove the listener to avoid multiple callbacks
                RecordingList.getInstance().removeListener(this);
            }
        });
    }


    /**
     * Performs an action with a recording file.
     *
     * @param context The context in which to execute the action.
     * @param file The recording file.
     * @param action The action to perform on the recording (PLAY or SHARE).
     */
    private void doRecordingAction(Context context, File file, RecordingAction action) {
        // Check if the file is null and show a toast message if it is
        if (file == null) {
            Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // Perform the action based on the provided RecordingAction
        switch (action) {
            case PLAY:
                AppUtils.openPlayer(context, file);
                // Finish the current page to return to the previous screen
                finishCurrentPage();
                break;
            case SHARE:
                AppUtils.shareRecording(context, file);
                // Finish the current page to return to the previous screen
                finishCurrentPage();
                break;
        }
    }

    /**
     * Closes the host only when it is a CallerIdActivity; otherwise nothing happens.
     */
    private void finishCurrentPage(){
        if (getCalldoradoContext() instanceof CallerIdActivity) {
            ((CallerIdActivity) getCalldoradoContext()).finish();
        }
    }
}
