/*
 * Holds one process-wide application Context in a static field. onCreate always overwrites it when
 * the system creates this provider, and setContext fills it only while it is empty.
 * getApplicationContext falls back to reading it through reflection on ActivityThread. The query,
 * insert, delete, update and getType overrides return null, zero or an empty string, so the
 * provider serves no data. onCreate also creates a PlatformBroadcastReceiver.
 */
package com.tencent.cloud.tuikit.engine.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.tencent.cloud.tuikit.engine.impl.call.PlatformBroadcastReceiver;

import java.lang.reflect.Method;

public class ContextProvider extends ContentProvider {
    private static final String TAG = "ContextProvider";

    private PlatformBroadcastReceiver broadcastReceiver;
    private static Context mApplicationContext;
    public static Context getApplicationContext() {
        // On any reflection failure this logs and returns null; the field stays null, so the next
        // call tries again.
        if (mApplicationContext == null) {
            try {
                final Method method = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread");
                method.setAccessible(true);

                final Object activityThread = method.invoke(null);
                mApplicationContext = (Context) (activityThread.getClass().getMethod("getApplication")
                        .invoke(activityThread));
            } catch (final Exception e) {
                Log.e(TAG, "get context fail, e=" + e.getMessage());
            }
        }
        return mApplicationContext;
    }

    public static void setContext(Context context) {
        if (context != null && mApplicationContext == null) {
            // Stores the application context rather than the passed one, and never replaces a
            // value already set.
            mApplicationContext = context.getApplicationContext();
        }
    }

    @Override
    public boolean onCreate() {
        // Unlike setContext, this overwrites any context already stored.
        mApplicationContext = getContext().getApplicationContext();
        broadcastReceiver = new PlatformBroadcastReceiver();
        return false;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
    @Override
    public String getType(Uri uri) {
        return "";
    }
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
