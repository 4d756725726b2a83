/*
 * Static helpers over a private SharedPreferences file named "prefs_call_recorder", plus a
 * separate file per key for contact lists. The simple getters and setters read or write one value,
 * and writes use apply(), which saves in the background. saveContactsList and getContactsList form
 * a pair: contacts are stored as indexed strings and read back by splitting on ';'.
 */
package com.ralrovo.acr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralrovo.acr.models.ContactsInfo;

import java.util.ArrayList;
import java.util.Map;

public class Prefs {
    public interface SETTINGS {
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        // A null context returns false, whatever default was passed.
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        return prefs.getInt(key, def);
    }

    public static ArrayList<ContactsInfo> getContactsList(Context context, String key) {
        // Each contact list lives in its own file, the base name with the key appended, so
        // clearing one list leaves the other settings untouched.
        SharedPreferences myPrefs = context.getSharedPreferences("prefs_call_recorder" + key, Context.MODE_PRIVATE);
        Map<String, ?> map = myPrefs.getAll();
        ArrayList<ContactsInfo> contactsList = new ArrayList<>();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Each stored value must read "name;number". A value without ';' makes parts[1]
            // throw. Order follows the map, not the saved index.
            String[] parts = entry.getValue().toString().split(";");
            ContactsInfo contact = new ContactsInfo();
            contact.name = parts[0];
            contact.number = parts[1];
            contactsList.add(contact);
        }

        return contactsList;
    }

    public static String getStringOrDefault(Context context, String key) {
        // A null context gives an empty string; otherwise the recording directory is the default,
        // so a path stored under key overrides it.
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);

        if (prefs == null) {
            return AppUtils.getRecordingDirectory(context);

        }
        return prefs.getString(key, AppUtils.getRecordingDirectory(context));
    }

    public static String getString(Context context, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but later reads in this process already see
        // the new value from memory.
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_call_recorder", Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Clears the whole per-key file before rewriting it, so contacts removed from the list also
     * vanish from storage. Each contact is stored as its toString() under key_0, key_1 and so on,
     * and getContactsList splits each value on ';'.
     */
    public static void saveContactsList(Context context, String key, ArrayList<ContactsInfo> list) {
        Log.d("Prefs", "Test saveList..." + key + "  " + list);
        SharedPreferences preferences = context.getSharedPreferences("prefs_call_recorder" + key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        for (int i = 0; i < list.size(); i++) {
            editor.putString(key + "_" + i, list.get(i).toString());
        }
        editor.apply();
    }
}
