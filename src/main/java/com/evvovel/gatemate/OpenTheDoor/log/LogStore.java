/*
 * Keeps log entries in a private preferences file as one JSON array string under "key log", with a
 * running count under "SIZE log". Each method reopens the preferences, so an instance holds no
 * cached list. addLog reads the whole array, appends to it and rewrites it, and clearLogs resets
 * both keys.
 */
package com.evvovel.gatemate.OpenTheDoor.log;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * stores log entries as a JSON array in shared preferences
 */
public class LogStore {

    SharedPreferences prefs;
    Context context;
    SharedPreferences.Editor editor;

    /**
     * Opens the same file as every method below; the editor made here is replaced before each
     * write.
     */
    public LogStore(Context context) {//constructor
        this.context = context;
        prefs = context.getSharedPreferences(
                "all log in setting", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    //returns all saved logs, or an empty array if none can be read
    public JSONArray loadLogs() {
        prefs = context.getSharedPreferences(
                "all log in setting", Context.MODE_PRIVATE);
        JSONArray logs = new JSONArray();
        String json = prefs.getString("key log", "");
        try {
            // An empty or unreadable string throws JSONException and leaves the empty array; this
            // covers a fresh store and the empty string written by clearLogs.
            logs = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return logs;
    }

    //appends a log entry and increments the stored count
    public void addLog(LogEntry log) {

        prefs = context.getSharedPreferences(
                "all log in setting", Context.MODE_PRIVATE);
        String oldJson = prefs.getString("key log", "");
        JSONArray oldArray = new JSONArray();
        try {
            oldArray = new JSONArray(oldJson);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If the stored text cannot be parsed, the rewritten array holds only this new entry.
        oldArray.put(log.toJson());

        String newJson = oldArray.toString();
        editor = prefs.edit();

        editor.putString("key log", newJson);
        editor.putInt("SIZE log", prefs.getInt("SIZE log", 0) + 1);
        // Count and array are written in one apply, which updates the in-memory values at once and
        // writes the file in the background.
        editor.apply();

    }

    //deletes all saved logs
    public void clearLogs() {

        prefs = context.getSharedPreferences(
                "all log in setting", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putInt("SIZE log", 0);
        // Writes an empty string rather than "[]"; loadLogs and addLog both fall back to an empty
        // array for it.
        editor.putString("key log", "");
        editor.apply();
    }
}
