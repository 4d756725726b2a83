package com.ralrovo.acr.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.ralrovo.acr.R;
import com.ralrovo.acr.adapter.ContactsAdaptor;
import com.ralrovo.acr.base.BaseActivity;
import com.ralrovo.acr.fragments.SettingsFragment;
import com.ralrovo.acr.models.ContactsInfo;
import com.ralrovo.acr.utils.Prefs;

import java.util.ArrayList;

/**
 * Picks the contacts to record ("isIgnored" false) or not to record ("isIgnored" true) from the
 * phone's contacts. Rows already in the saved list start selected and a tap toggles a row.
 */
public class SelectedContactActivity extends BaseActivity {
    private final ArrayList<ContactsInfo> contacts = new ArrayList<>();
    private ContactsAdaptor adaptor;
    private boolean isIgnored;

    private String getListKey() {
        return isIgnored ? "PREF_LIST_IGNORED" : "PREF_LIST_SELECTED";
    }

    /**
     * Reads name and number of every phone entry. The same number twice (as ContactsInfo.equals
     * compares it) is listed once.
     */
    private void loadContacts() {
        ArrayList<ContactsInfo> saved = Prefs.getContactsList(this, getListKey());
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                ContactsInfo contact = new ContactsInfo();
                contact.name = cursor.getString(0) == null ? "" : cursor.getString(0);
                contact.number = cursor.getString(1);
                if (TextUtils.isEmpty(contact.number) || contacts.contains(contact))
                    continue;
                contact.selected = saved.contains(contact);
                contacts.add(contact);
            }
        } catch (Exception e) {
            // Without the contacts permission the list stays empty.
            e.printStackTrace();
        }
        adaptor.setContacts(contacts);
    }

    /**
     * Saves the chosen rows and their summary (names, or the number for a nameless contact) for
     * SettingsFragment, which reloads its texts on resume.
     */
    private void onSaveClick(View v) {
        ArrayList<ContactsInfo> chosen = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (ContactsInfo contact : contacts) {
            if (contact.selected) {
                chosen.add(contact);
                names.add(TextUtils.isEmpty(contact.name) ? contact.number : contact.name);
            }
        }
        Prefs.saveContactsList(this, getListKey(), chosen);
        String summary = names.isEmpty() ? getString(R.string.select_contacts_msg) : TextUtils.join(", ", names);
        Prefs.putString(this, isIgnored ? "PREF_IGNORED_CONTACT_TXT" : "PREF_SELECTED_CONTACT_TXT", summary);
        SettingsFragment.refreshContacts = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_contact);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        isIgnored = getIntent().getBooleanExtra("isIgnored", false);
        ListView listView = findViewById(R.id.lv_contacts);
        adaptor = new ContactsAdaptor(this);
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener((parent, view, position, id) -> adaptor.toggleSelected(position));
        findViewById(R.id.btn_save).setOnClickListener(v -> onSaveClick(v));
        loadContacts();
    }
}
