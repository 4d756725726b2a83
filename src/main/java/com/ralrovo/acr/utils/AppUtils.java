/*
 * Static helpers for a call recorder that keeps each recording's metadata inside its file name.
 * buildRecordingName writes the TP1 to TP7 marker layout. The parsers extractPhoneNumber,
 * parseRecordDate, isIncomingCall, getNoteFromName and isFlagSet read a segment back from between
 * a pair of markers. renameRecording, updateStatusFlag and updatePhoneNumber rewrite one segment
 * by renaming the file on disk, and enrichRecordInfo combines the parsers with a contacts lookup
 * to fill a CallRecordInfo. The recordings folder comes from the PREF_RECORDING_PATH and
 * PREF_SHOW_SOUND_FILE preferences, so the create, list and lookup helpers agree on one location.
 * The remaining helpers start activities, share files through a chooser, switch the locale and
 * format durations and dates.
 */
package com.ralrovo.acr.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovo.acr.R;
import com.ralrovo.acr.activities.CallPlayerActivity;
import com.ralrovo.acr.activities.HomePageActivity;
import com.ralrovo.acr.activities.SplashActivityV3;
import com.ralrovo.acr.base.BaseModel;
import com.ralrovo.acr.interfaces.OnUpdateNumberListener;
import com.ralrovo.acr.models.CallRecordInfo;
import com.ralrovo.acr.receiver.OutgoingReceiver;

import engine.app.openads.AppOpenAdsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static boolean recordingsChanged = false;
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    // File name layout: prefix TP1 time TP2 TP3 number TP4 type TP5 note TP6 flag TP7
    private static String buildRecordingName(String number, String incoming) {
        // Number and call type are inserted as given. The note segment between TP5 and TP6 starts
        // empty and the flag between TP6 and TP7 starts at 0, so a new recording is not starred.
        // The extension is appended later by buildRecordingPath.
        return "call-recorder-1-TP1"
                + System.currentTimeMillis()
                + "TP2TP3"
                + number
                + "TP4"
                + incoming
                + "TP5TP60TP7"
                ;
    }
    /**
     * Moves rather than copies: src is deleted once every byte has been written to dst. Missing
     * parent directories of dst are created first, and a directory on either side is refused. Any
     * I/O failure is only logged, and src stays in place.
     */
    public static void copyFile(File src, File dst) {
        try {
            // A destination that does not exist yet is created; an existing one must be writable.
            if(src.isDirectory() || dst.isDirectory() || dst.exists() && !dst.canWrite())
                return;

            File fileParent = new File(dst.getParent());
            if(!fileParent.exists()) {
                fileParent.mkdirs();
            }
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file. Only the len bytes actually filled are written,
            // because the last chunk is usually shorter than 1024.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            // Reached only after both streams closed without an exception, so a failed copy never
            // deletes the source.
            src.delete();
        }
        catch(FileNotFoundException exception){
            Log.e("tag", exception.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }


    /**
     * Logs one analytics event named eventDesc whose bundle carries a single int parameter keyed
     * by eventName.
     */
    public static void logIntEvent(FirebaseAnalytics analytics, String eventName, int eventValue, String eventDesc){
        Bundle bundle = new Bundle();
        bundle.putInt(eventName, eventValue);
        analytics.logEvent(eventDesc, bundle);
    }
    /**
     * Starts cls as the root of a fresh, cleared task and passes the file path and two boolean
     * markers as extras for the receiving activity to read.
     */
    private static void openActivityForFile(Context context, File file, Class cls){
        Intent intent = new Intent(context,  cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PARAM_FILE_PATH", file.getPath());
        intent.putExtra("PARAM_FROM_NOTI", true);
        intent.putExtra("PARAM_FROM_CALL_DORADO", true);
        context.startActivity(intent);
    }
    /**
     * Opens whichever home activity getHomePageClass selects, clearing any existing task, and sets
     * PARAM_OPEN_VOICE for that activity.
     */
    public static void openHomeWithVoice(Context context) {
        Intent intent = new Intent(context, getHomePageClass(context));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PARAM_OPEN_VOICE", true);
        intent.putExtra("PARAM_FROM_CALL_DORADO", true);
        context.startActivity(intent);

    }
    /**
     * The component is taken from an explicit SplashActivityV3 intent and placed in a
     * MAIN/LAUNCHER intent, so the app starts the same way as from its launcher icon, in a cleared
     * new task.
     */
    public static void launchMainActivity(Context context) {
        Intent intent = new Intent(context, SplashActivityV3.class);
        ComponentName componentName = intent.getComponent();

        intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(componentName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    // Puts the given text between the TP5 and TP6 markers of the file name

    static File renameRecording(File oldOne, String newText) {
        Log.d("CallPlayerActivity", "Test callAddNoteActivityUtils..." + oldOne);
        if (!oldOne.exists()){
            Log.d("AppUtils", "Test saveNote..." + oldOne);
            return oldOne;
        }

        String oldName = oldOne.getAbsolutePath();
        String newName = oldName;
        // Get middle name, and path
        int firstPartIndex = newName.indexOf("TP5") + 3;
        String namePart = newName.substring(0, firstPartIndex);

        // Append new Name and the rest of the path
        int newPartIndex = newName.indexOf("TP6");
        if(newPartIndex != -1) {
            newName = namePart + newText + newName.substring(newPartIndex);
        }
        else {
            // When there is no TP6 marker, one is inserted after the new text and everything after
            // TP5 follows it.
            newName = namePart + newText + "TP6" + newName.substring(firstPartIndex);
        }

        File dest = new File(newName);
        if(oldOne.renameTo(dest)) {
            return dest;
        }
        else return oldOne;
    }

    /**
     * String-path wrapper around renameRecording. The result is the old path when the rename did
     * not happen.
     */
    public static String renameRecordingAndGetPath(String oldPath, String newText) {
        Log.d("CallPlayerActivity", "Test callAddNoteActivityUtils111..." + oldPath);
        File oldFile = new File(oldPath);
        File answer = renameRecording(oldFile, newText);
        Log.d("AppUtils", "Test saveNote111..." + answer);
        return answer.getAbsolutePath();
    }

    /**
     * Asks the media scanner to index the given paths so that other apps see new or renamed
     * recordings. Null or empty input does nothing.
     */
    public static void scanMediaFiles(Context context, String[] paths) {
        if (paths == null || paths.length == 0)
            return;
        MediaScannerConnection.scanFile(
                context,
                paths,
                null,
                null);
    }

    /**
     * language indexes LanguageEnum.languages and must be a valid index. Index 0 uses the device's
     * current default language instead of that entry's code. The change is applied to this
     * context's Resources configuration and logged as an analytics event named after the entry.
     */
    public static void changeLanguage(Context context, int language) {
        logIntEvent(FirebaseAnalytics.getInstance(context), "CHANGELANGUAGE",
                language, LanguageEnum.languages[language].name);
        // Change application wide language
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        String languageCode = language == 0 ? Locale.getDefault().getLanguage() : LanguageEnum.languages[language].code;
        config.locale = new Locale(languageCode);
        resources.updateConfiguration(config,dm);
    }

    public static void shareRecordings(Context context, ArrayList<Uri> locations) {
        // Share Recordings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppOpenAdsHandler.showAppOpenAd =false;
        try {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    locations);
            Intent chooser = Intent.createChooser(
                    shareIntent,
                    context.getResources().getString(R.string.share_recording_via));
            // NEW_TASK is required because context may be a service or receiver rather than an
            // activity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(
                    chooser
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void shareRecording(Context context, File file) {
        ArrayList<Uri> locations = new ArrayList<>();
        locations.add(Uri.fromFile(file));
        shareRecordings(context, locations);
    }

    /**
     * Shows nothing when the view is null or the message is empty.
     */
    public static void showToast(View view, String message) {
        if (view != null && !TextUtils.isEmpty(message))
            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }
    public static void showToastFromResource(View view, int message) {
        showToast(view, view.getContext().getResources().getString(message));
    }

    /**
     * Empties the note segment by writing an empty string between TP5 and TP6.
     */
    public static File clearRecordingSuffix(File file) {
        return renameRecording(file, "");
    }

    /**
     * Maps a MediaRecorder output format to a file extension. Any other format gets no extension.
     */
    private static String getFileExtension(int fileFormat) {
        switch (fileFormat) {
            case MediaRecorder.OutputFormat.AMR_NB:
                return ".amr";
            case MediaRecorder.OutputFormat.MPEG_4:
                return ".mp4";
            case MediaRecorder.OutputFormat.THREE_GPP:
                return ".3gpp";
            default:
                return "";
        }
    }
    /**
     * Sets the favourite flag between TP6 and TP7 to 1 or 0 by renaming the file. recordInfo.file
     * is replaced only when the rename succeeds. The path must contain both markers, otherwise
     * substring throws.
     */
    public static void updateStatusFlag(CallRecordInfo recordInfo, boolean isFvt) {
        String flagFvt = isFvt ? "1" : "0";
        // Replace the flag between TP6 and TP7
        String path = recordInfo.file.getAbsolutePath();
        String newName = path;
        // Get middle name, and path
        String namePart = newName.substring(0, newName.indexOf("TP6"))+"TP6";
        // Append new flag
        namePart += flagFvt;
        // Append Rest other path
        newName = namePart + newName.substring(newName.indexOf("TP7"));
        File dest = new File(newName);
        if(recordInfo.file.renameTo(dest)) {
            recordInfo.file = dest;
        }
    }

    /**
     * Replaces the number segment between TP3 and TP4. Example: a name containing TP3123TP4 with
     * newNumber 456 becomes one containing TP3456TP4. After a successful rename, file and
     * phoneNumber are both updated and the listener, if any, is told. After a failed rename
     * recordInfo is left as it was.
     */
    public static void updatePhoneNumber(CallRecordInfo recordInfo, String newNumber, OnUpdateNumberListener updateNumberListener) {
        // Just replace the phone number with new one
        String path = recordInfo.file.getAbsolutePath();
        String newName;
        // One direct way: the number between its TP3 and TP4 markers, not each match in the path
        if(path.contains("TP3" + recordInfo.phoneNumber + "TP4")) {
            newName = path.replace("TP3" + recordInfo.phoneNumber + "TP4", "TP3" + newNumber + "TP4");
        }
        else {
            // Get middle name, and path
            String namePart = path.substring(0, path.indexOf("TP3"))+"TP3";
            // Append new Name
            namePart += newNumber;
            // Append Rest other path
            newName = namePart + path.substring(path.indexOf("TP4"));
        }
        File dest = new File(newName);
        if(recordInfo.file.renameTo(dest)) {
            recordInfo.file = dest;
            recordInfo.phoneNumber = newNumber;
            if(updateNumberListener != null) {
                updateNumberListener.onNumberUpdated(recordInfo);
            }
        }
    }

    /**
     * Fills phoneNumber and displayName from the file name and the contacts, then mutates and
     * returns the same object. displayName is empty when the contacts lookup finds nothing.
     */
    public static CallRecordInfo enrichRecordInfo(Context context, CallRecordInfo recordInfo) {
        // Fill Number and name
        String fileName = recordInfo.file.getName();
        recordInfo.phoneNumber = extractPhoneNumber(fileName);
        recordInfo.displayName = getContactName(context, recordInfo.phoneNumber);

        // starred holds the TP6 favourite flag, and note holds the TP5 segment text.
        recordInfo.starred = isFlagSet(fileName);
        recordInfo.note = getNoteFromName(recordInfo.file.getName());
        return recordInfo;
    }
    // Generic method for less code
    public static <T extends BaseModel> void fillModelList(List<T> original,
                                                           List<T> result,
                                                           Class<T> classtype) {
        // Rebuilds result from original, inserting a new classtype instance after positions 1, 9,
        // 17 and so on, that is every eighth item starting from the second. Example: ten items
        // give 0, 1, new, 2 through 9, new. A null or empty original yields a list holding a
        // single new instance, or an empty list if instantiation fails.
        result.clear();
        if(original == null || original.size() == 0) {
            T mObj = newModelInstance(classtype);

            if(mObj != null)
                result.add(mObj);
            return;
        }
        T mObj;
        int index = 1;
        for (int i = 0 ; i < original.size() ; i++){
            result.add(original.get(i));
            if(i == index) {
                mObj = newModelInstance(classtype);

                if(mObj != null)
                    result.add(mObj);
                index += 8;
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping anything below one second.
     * Example: 3,725,000 ms gives 1 h, the remaining 125,000 ms give 2 min and the last 5,000 ms
     * give 5 s, printed as 01:02:05. Hours are not wrapped at 24.
     */
    public static String formatDuration(long duration) {
        int hours = (int) (duration / (60 * 60 * 1000));
        duration = duration % (60 * 60 * 1000);
        int minutes = (int) (duration / (60 * 1000));
        duration = duration % (60 * 1000);
        int seconds = (int) (duration / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Creates T through its no-argument constructor and calls setValue(1) on it. Returns null when
     * reflection fails, and fillModelList then skips the insert.
     */
    private static <T extends BaseModel> T newModelInstance(Class<T> classtype) {
        T mObj = null;
        try {
            mObj = classtype.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if(mObj != null)
            mObj.setValue(1);
        return mObj;
    }

    /**
     * Context.getColor exists from Android M. Older versions fall back to the deprecated
     * Resources.getColor.
     */
    public static int getCompatColor(Context context, int colorId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(colorId)
                : context.getResources().getColor(colorId);
    }

	public static boolean isPieOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

    /**
     * Returns the text between the first TP3 and the first TP4, or null when substring throws, for
     * example when TP4 is absent.
     */
    public static String extractPhoneNumber(String fileName) {
        try {
            int startIndex = fileName.indexOf("TP3") + "TP3".length();
            int lastIndex = fileName.indexOf("TP4");
            return fileName.substring(startIndex, lastIndex);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up a display name for the number. Returns an empty string when nothing matches or when
     * any query step throws.
     */
    public static String getContactName(Context context, String phoneNumber) {
        String contactName = "";
        try {
            Uri lookupUri = Contacts.Phones.CONTENT_FILTER_URL;
            String[] projection = {"name"};
            try {
                // ContactsContract.PhoneLookup is loaded by reflection. If that works, its
                // CONTENT_FILTER_URI and display_name column replace the legacy Contacts.Phones
                // URI and name column set above. The argument to Field.get is ignored because the
                // field is static.
                Class<?> aClass = Class.forName("android.provider.ContactsContract$PhoneLookup");
                Field contentFilterField = aClass.getField("CONTENT_FILTER_URI");
                lookupUri = (Uri) contentFilterField.get(lookupUri);
                projection = new String[]{"display_name"};
            } catch (Exception ignored) {
            }
            Uri uri = Uri.withAppendedPath(lookupUri,
                    Uri.encode(phoneNumber));

            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    null,
                    null,
                    null);
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }
        catch (Exception e) {
        }
        return contactName;
    }

    /**
     * Reads the epoch milliseconds that buildRecordingName writes between TP1 and TP2. Returns
     * null when a marker is missing or the text is not a number.
     */
    public static Date parseRecordDate(String fileName) {
        try {
            int indexT1 = fileName.indexOf("TP1");
            int indexT2 = fileName.indexOf("TP2");
            if (indexT1 < 0 || indexT2 < 0)
                return null;
            String date = fileName.substring(indexT1 + 3, indexT2);
            return new Date(Long.parseLong(date));
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Above Android Q the folder sits under Android/media/<package> on external storage. On Q and
     * earlier it is a Call Recorder folder at the storage root. Either way it is a different path
     * from the Call Recordings folder that getRecordingsFolder uses.
     */
    public static String getRecordingDirectory(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            return Environment.getExternalStorageDirectory().toString() + "/Android/media" + File.separator+context.getPackageName() + File.separator+"Call Recorder";
        }else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Call Recorder";

        }

    }

    /**
     * Reads the duration metadata in milliseconds and formats it. Any failure, including missing
     * metadata, yields 00:00:00.
     */
    public static String getAudioDuration(File file) {
        try {
            // Create a MediaMetadataRetriever object
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Set the file as the data source
            retriever.setDataSource(file.getAbsolutePath());
            // Get the duration of the file
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            return formatDuration(duration);
        }
        catch(Exception e) {
            e.printStackTrace();
            return formatDuration(0);
        }
    }

    /**
     * Formats as day-month-year. A null date or a formatting failure gives a single space rather
     * than an empty string.
     */
    public static String formatDate(Date recordDate) {
        if (recordDate == null)
            return " ";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            return sdf.format(recordDate);
        }
        catch (Exception e) {
            return " ";
        }
    }

    /**
     * The home activity class name comes from the PREF_HOME_PAGE_ACTIVITY preference and defaults
     * to HomePageActivity. Null is returned when the stored name cannot be loaded as a class.
     */
    public static Class getHomePageClass(Context context) {
        try {
            return Class.forName(Prefs.getString(context, "PREF_HOME_PAGE_ACTIVITY", HomePageActivity.class.getName()));
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the text between TP6 and TP7 is exactly 1. A missing marker counts as not
     * set.
     */
    public static boolean isFlagSet(String path) {
        int flagIndex = path.indexOf("TP6");
        if(flagIndex == -1)
            return false;
        int endIndex = path.indexOf("TP7");
        if(endIndex == -1)
            return false;
        String flag = path.substring(flagIndex + 3, endIndex);
        return "1".equals(flag);
    }

    /**
     * Compares the segment between TP4 and TP5 with OutgoingReceiver.incomingCallType. A malformed
     * name counts as not incoming.
     */
    public static boolean isIncomingCall(String path) {
        try {
            String callType = path.substring(path.indexOf("TP4") + 3, path.indexOf("TP5"));
            return callType.equals(OutgoingReceiver.incomingCallType);
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Compares TelephonyManager's network country ISO code with "in", ignoring case.
     */
    public static boolean isOutsideIndia(Context context) {
        return !((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().equalsIgnoreCase("in");
    }
    /**
     * Returns the note text between the first TP5 and the first TP6, or null when either marker is
     * missing.
     */
    private static String extractTp5Segment(String name) {
        int firstIndex = name.indexOf("TP5");
        int lastIndex = name.indexOf("TP6");
        if (firstIndex >= 0 && lastIndex >= 0) {
            return name.substring(firstIndex + "TP5".length(), lastIndex);
        } else return null;
    }
    /**
     * Builds the full path inside the recordings folder and returns null if that path is empty.
     */
    public static File createRecordingFile(Context context, String number, String incomingType, int fileFormat) {
        String path = buildRecordingPath(context, number, incomingType, fileFormat);
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the default locale.
     */
    public static String formatTime(Date recordDate) {
        SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm a");

        return sdf12.format(recordDate);
    }

    /**
     * Returns false for a null date or a negative days value.
     */
    public static boolean isOlderThanDays(Date recordDate, int days) {
        if(recordDate == null)
            return false;
        if(days < 0)
            return false;
        Calendar recordCalendar = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        recordCalendar.setTime(recordDate);
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        // Whole calendar days between the two local dates, years included: on 2 January a
        // recording of 31 December is 2 days old.
        long recordDay = localDay(recordCalendar);
        long nowDay = localDay(nowCalendar);

        // abs makes a future date count the same way as a past one. With days set to 0, any other
        // calendar day counts as older.
        long difference = Math.abs(nowDay - recordDay);
        return difference > days;
    }

    /** The calendar's local date as a count of days since 1 January 1970. */
    private static long localDay(Calendar calendar) {
        // Adding the zone and DST offsets before dividing shifts UTC milliseconds to local
        // wall-clock time, so each day boundary falls at local midnight.
        return (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000L);
    }

    /**
     * Joins the folder, the generated name and the extension. Calling it creates the folder if
     * needed, because getRecordingsFolder does.
     */
    private static String buildRecordingPath(Context context, String number, String incomingType, int fileFormat) {
        String folderPath = getRecordingsFolder(context);
        String fileExtension = getFileExtension(fileFormat);
        String fileName = buildRecordingName(number, incomingType);
        return folderPath+ File.separator+fileName+fileExtension;
    }
    private static String getRecordingsFolder(Context context) {
        // Preference path plus "/Call Recordings" (".Call Recordings" while hidden), created when
        // absent.
        String folder = Prefs.getStringOrDefault(context, "PREF_RECORDING_PATH");
        folder += File.separator + (Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false) ? "" : ".") + "Call Recordings";
        File folderFile = new File(folder);
        if(folderFile.exists()) {
            return folderFile.getAbsolutePath();
        }

        folderFile.mkdirs();
        return folderFile.getAbsolutePath();
    }

    /**
     * Opens CallPlayerActivity for the file in a cleared task through openActivityForFile.
     */
    public static void openPlayer(Context context, File file) {
        openActivityForFile(context, file, CallPlayerActivity.class);
    }

    public static String getNoteFromName(String fileName) {
        return extractTp5Segment(fileName);
    }
    /**
     * Builds the same path as getRecordingsFolder but does not create the directory.
     */
    public static File getRecordingsDirectory(Context context) {
        String folder = Prefs.getStringOrDefault(context, "PREF_RECORDING_PATH");
        folder += File.separator + (Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false) ? "" : ".") + "Call Recordings";
        return new File(folder);
    }

    /**
     * File.listFiles returns null when the directory does not exist or cannot be read, so callers
     * must handle null.
     */
    static File[] listRecordingFiles(Context context) {
        File root = getRecordingsDirectory(context);
        return root.listFiles();
    }

}
