/*
 * Prepares the display fields of call recordings for list rows. A single lazily created instance
 * is shared and keeps the context of its first caller, so later getInstance calls ignore their
 * argument. loadData runs a RecordDataLoader on the thread-pool executor and stores a weak
 * reference to it in the row's ViewHolderListener. shouldStartLoad uses that reference to skip a
 * repeated load or cancel a stale one. fillDisplayInfo derives the name, duration, date, time and
 * avatar fields of a CallRecordInfo.
 */
package com.ralrovo.acr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.ralrovo.acr.interfaces.ViewHolderListener;
import com.ralrovo.acr.models.CallRecordInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class FetchData {

	private static FetchData instance;
	private final ColorGenerator colorGenerator = ColorGenerator.c;
	private TextDrawable.IBuilder drawableBuilder;
	private final Context context;

	// Private constructor to prevent instantiation from outside
	private FetchData(Context context) {
		this.context = context;
	}
    /**
     * Compares files by reference, not by path. The same File object means the running load
     * already covers it, while any other File cancels the old loader and allows a new one. A
     * cleared weak reference also allows a new load.
     */
    public static boolean shouldStartLoad(File data, ViewHolderListener viewHolder) {
        if (viewHolder.getDataLoader() != null) {
            final RecordDataLoader oldLoader = viewHolder.getDataLoader().get();
            if (oldLoader != null) {
                if (oldLoader.getFile() == data) {
                    return false;
                } else {
                    oldLoader.cancel(true);
                }
            }
        }
        return true;
    }
    /**
     * Reads the duration metadata in milliseconds and formats it. Any failure gives 00:00:00.
     */
    private static String getDurationText(File recordFile){
        try {
            // Create a MediaMetadataRetriever object
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(recordFile.getAbsolutePath());
// Get the duration of the audio file in milliseconds
            String durationStr = retriever .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = Long.parseLong(durationStr);

            // Create and return audio duration in string
            return AppUtils.formatDuration(duration);
        }
        catch(Exception e) {
            e.printStackTrace();
            return AppUtils.formatDuration(0);
        }
    }

	public static FetchData getInstance(Context context) {
		// Check if instance already exists
		if (instance == null) {
			// If not, create a new instance
			instance = new FetchData(context);
		}
		return instance;
	}
	/**
	 * The loader is recorded on the view holder before it starts, so that a rebind to another file
	 * can find and cancel it.
	 */
	public void loadData(ViewHolderListener viewHolder, CallRecordInfo recordInfo) {
		if (shouldStartLoad(recordInfo.file, viewHolder)) {
			final RecordDataLoader loader = new RecordDataLoader(viewHolder, this, recordInfo.file);
			viewHolder.setDataLoader(new WeakReference<>(loader));
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,recordInfo);
		}
	}

	/**
	 * Mutates recordInfo and returns it. The contact and file-name fields, and the duration when
	 * it is empty, are filled only when a file is set. The date and time text and the avatar are
	 * always filled. drawableBuilder is built once, on the first call.
	 */
	public CallRecordInfo fillDisplayInfo(CallRecordInfo recordInfo) {
		if (drawableBuilder == null) {
			drawableBuilder = TextDrawable.builder().b();
		}
        if (recordInfo.file != null) {
			recordInfo = AppUtils.enrichRecordInfo(context, recordInfo);
			// An empty durationText is filled with the recording's duration text.
			if(TextUtils.isEmpty(recordInfo.durationText))
				recordInfo.durationText = getDurationText(recordInfo.file);
		}
		// dateText receives the date text and timeText receives the time text. formatTime
		// throws on a null date.
		recordInfo.dateText = AppUtils.formatDate(recordInfo.date);
		recordInfo.timeText = AppUtils.formatTime(recordInfo.date);

		// Without a display name, the avatar has a blank label and one of two colours chosen by
		// starred. Otherwise it shows the name's first character, with a colour keyed on the name
		// plus the number.
		recordInfo.avatar = TextUtils.isEmpty(recordInfo.displayName)
				? (recordInfo.starred
				? drawableBuilder.build(" ",colorGenerator
				.getColor(1))
				: drawableBuilder.build(" ",colorGenerator
				.getColor(5)))
				: drawableBuilder.build(String.valueOf(recordInfo.displayName.charAt(0)),colorGenerator
				.getColor(recordInfo.displayName + recordInfo.phoneNumber));
		recordInfo.deleted = true;
		return recordInfo;
	}
	public Bitmap getContactPhoto(String phoneNumber) {
		return ContactPicHelper.getContactPhoto(context, phoneNumber);
	}
}
