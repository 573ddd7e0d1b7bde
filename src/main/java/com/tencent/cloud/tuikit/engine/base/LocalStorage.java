/*
 * Persists boolean, long and string values in a private SharedPreferences file, adding a fixed
 * prefix to every key. Each getter returns the supplied default for a null key or a missing entry.
 * Each setter and removeKey ignores a null key and writes with apply(): the change is visible to
 * later reads in this process at once, while the disk write finishes in the background.
 * mNativeLocalStorage holds the native handle given to the constructor and is zeroed by destroy().
 * None of the preference methods read it.
 */
package com.tencent.cloud.tuikit.engine.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.cloud.tuikit.engine.common.ContextProvider;
import com.tencent.liteav.base.annotations.JNINamespace;

@JNINamespace("tuikit::engine::basic")
public class LocalStorage {
    private static final String PREFERENCE_FILE_NAME = "tuikit_room_engine_settings";
    //Prevent key conflicts with other shared persistent keys
    private static final String LOCAL_STORAGE_KEY_PREFIX = "__tuikit_room_engine__";

    private final SharedPreferences mPreferences;

    private long mNativeLocalStorage;

    public LocalStorage(long nativeLocalStorage) {
        mNativeLocalStorage = nativeLocalStorage;
        mPreferences = ContextProvider.getApplicationContext()
                .getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void destroy() {
        mNativeLocalStorage = 0;
    }

    public boolean isKeyExists(String key) {
        if (key == null) {
            return false;
        }

        // Example: key "token" is looked up as "__tuikit_room_engine__token".
        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        return mPreferences.contains(prefixedKey);
    }

    public boolean getBool(String key, boolean defaultValue) {
        if (key == null) {
            return defaultValue;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        return mPreferences.getBoolean(prefixedKey, defaultValue);
    }

    /**
     * The 64-bit value is kept in a signed Java long, so an unsigned value above Long.MAX_VALUE
     * keeps its bits but reads as negative in Java.
     */
    public long getUInt64(String key, long defaultValue) {
        if (key == null) {
            return defaultValue;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        // If this prefixed key was written as another type, SharedPreferences.getLong throws
        // ClassCastException instead of returning the default.
        return mPreferences.getLong(prefixedKey, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        return mPreferences.getString(prefixedKey, defaultValue);
    }


    public void setBool(String key, boolean value) {
        if (key == null) {
            return;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        mPreferences.edit().putBoolean(prefixedKey, value).apply();
    }

    public void setUInt64(String key, long value) {
        if (key == null) {
            return;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        mPreferences.edit().putLong(prefixedKey, value).apply();
    }

    public void setString(String key, String value) {
        if (key == null) {
            return;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        // With SharedPreferences, putting a null string value removes the key, the same as
        // removeKey.
        mPreferences.edit().putString(prefixedKey, value).apply();
    }

    public void removeKey(String key) {
        if (key == null) {
            return;
        }

        String prefixedKey = LOCAL_STORAGE_KEY_PREFIX + key;
        mPreferences.edit().remove(prefixedKey).apply();
    }
}
