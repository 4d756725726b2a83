package com.ralrovo.acr.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrovo.acr.R;
import com.ralrovo.acr.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the phone's call log, newest first, for the number lookup. A tap returns the row's number
 * as "number" with RESULT_OK; back returns nothing. Without READ_CALL_LOG it asks for it and
 * closes when refused.
 */
public class CallLogActivity extends BaseActivity {
    private final ArrayList<Map<String, String>> calls = new ArrayList<>();

    /**
     * Each row shows the number, then the cached name where there is one and the date, in the
     * lookup history's format.
     */
    private void loadCalls() {
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss", Locale.getDefault());
        try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null,
                CallLog.Calls.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, String> call = new HashMap<>();
                String name = cursor.getString(1);
                call.put("number", cursor.getString(0));
                call.put("details", (TextUtils.isEmpty(name) ? "" : name + " | ") + format.format(new Date(cursor.getLong(2))));
                calls.add(call);
            }
        }
        ListView listView = findViewById(R.id.lv_call_log);
        listView.setAdapter(new SimpleAdapter(this, calls, android.R.layout.simple_list_item_2,
                new String[]{"number", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("number", calls.get(position).get("number")));
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            loadCalls();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadCalls();
        } else {
            finish();
        }
    }
}
