package com.ralrovo.acr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.utils.AppUtils;

import java.io.File;

/**
 * Edits the note of one recording. The note is the TP5 segment of the file name, so saving
 * renames the file and returns its new path as PARAM_FILE_PATH.
 */
public class AddNoteActivity extends BaseActivity {

    private EditText noteText;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        noteText = findViewById(R.id.et_note);
        // getNoteFromName returns the TP5 text, null when a marker is missing.
        noteText.setText(AppUtils.getNoteFromName(new File(filePath).getName()));
        noteText.setSelection(noteText.length());

        findViewById(R.id.btn_save).setOnClickListener(view -> onSaveClick(view));
    }

    private void onSaveClick(View view) {
        String newPath = AppUtils.renameRecordingAndGetPath(filePath, noteText.getText().toString().trim());
        // The All tab rescans on its next resume when this flag is set.
        AppUtils.recordingsChanged = true;

        Intent data = new Intent();
        data.putExtra("PARAM_FILE_PATH", newPath);
        setResult(RESULT_OK, data);
        finish();
    }
}
