/*
 * Stores values as JSON strings in one private SharedPreferences file and reads them back with
 * Gson, either as a plain object or as a type the caller gives. getInstance lazily creates one
 * shared instance, which holds the preferences and a single editor reused by every save.
 */
package com.telnovio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class DataSaver {
    private static final String PREFERENCES_NAME = "savedata";
    private static DataSaver instance;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public static DataSaver getInstance(Context context) {
        if (instance == null) {
            instance = new DataSaver(context);
        }
        return instance;
    }

    public DataSaver(Context context) {
        this.prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    public void save(String key, Object value) {
        this.editor.putString(key, new Gson().toJson(value));
        // commit writes synchronously, so a load that follows a save sees the new value.
        this.editor.commit();
    }

    public Object load(String key) {
        return new Gson().fromJson(this.prefs.getString(key, ""), Object.class);
    }

    public Object load(String key, Type type) {
        return new Gson().fromJson(this.prefs.getString(key, ""), type);
    }

    public String getPreferencesName() {
        return PREFERENCES_NAME;
    }
}
