/*
 * Shows a dialog describing one recording. It inflates the info layout and fills its five text
 * views from the given AudioFile. The timestamp is formatted here, while duration and size go
 * through MainApplication's static helpers.
 */
package com.ralrovo.acr.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralrovo.acr.R;
import com.ralrovo.acr.models.AudioFile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfo extends Dialog {

    public FileInfo(@NonNull Context context, AudioFile audioFile) {
        super(context);

        setContentView(R.layout.file_info_dialog);

        ((TextView) findViewById(R.id.txt_name)).setText(audioFile.getName());
        // The pattern gives 24-hour time, such as 14:05:09 rather than 2:05 PM, in the default
        // locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((TextView) findViewById(R.id.txt_date)).setText(dateFormat.format(new Date(audioFile.getLastModified())));
        ((TextView) findViewById(R.id.txt_duration)).setText(MainApplication.formatDuration(context, audioFile.getDuration()));
        ((TextView) findViewById(R.id.txt_size)).setText(MainApplication.formatSize(context, audioFile.getSize()));
        ((TextView) findViewById(R.id.txt_location)).setText(audioFile.getPath());
    }

}
