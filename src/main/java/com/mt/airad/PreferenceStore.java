/*
 * Wraps one private SharedPreferences file named "information" behind a lazily created single
 * instance. It offers a typed put, plus getters that return 0, false or "" for absent keys.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

class PreferenceStore {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static PreferenceStore instance = null;

    /**
     * The first activity passed in decides the backing preferences; later arguments are ignored.
     */
    protected static PreferenceStore getInstance(final Activity activity) {
        if (instance == null) {
            instance = new PreferenceStore(activity);
        }
        return instance;
    }

    private PreferenceStore(final Activity activity) {
        preferences = activity.getSharedPreferences("information", Context.MODE_PRIVATE);
        // One editor is reused for every write, and each put commits it synchronously.
        editor = preferences.edit();
    }

    /**
     * Picks the editor method by the runtime type of value. It stores nothing and returns false
     * for null or any other type, such as a Double.
     */
    protected boolean put(final String key, final Object value) {
        if (value instanceof String) {
            editor.putString(key, value.toString()).commit();
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value).commit();
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value).commit();
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value).commit();
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value).commit();
        } else {
            return false;
        }
        return true;
    }

    protected String getString(final String key) {
        return preferences.getString(key, "");
    }

    protected int getInt(final String key) {
        // Returns 0 for an absent key, which AdResourceManager reports as the frequency before any
        // is saved.
        return preferences.getInt(key, 0);
    }

    protected long getLong(final String key) {
        return preferences.getLong(key, 0);
    }

    protected boolean getBoolean(final String key) {
        return preferences.getBoolean(key, false);
    }

    protected float getFloat(final String key) {
        return preferences.getFloat(key, 0f);
    }

}
