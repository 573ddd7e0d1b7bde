package com.tencent.cloud.tuikit.engine.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.tuikit.engine.common.ContextProvider;

/**
 * Tells whether the app went to the background, from the count of started activities: the app is
 * in the background once the last started activity stops (not for a configuration change), and
 * back when an activity starts again.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    public interface BackgroundStateListener {
        void onBackgroundStateChanged(boolean background);
    }

    private static AppStateMonitor sInstance;

    private BackgroundStateListener mListener;
    private Application mApplication;
    private int mStartedCount = 0;
    private boolean mIsBackground = false;

    public static synchronized AppStateMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new AppStateMonitor();
        }
        sInstance.register();
        return sInstance;
    }

    // Watches the current application; it is looked up again until one is known.
    private void register() {
        Context context = ContextProvider.getApplicationContext();
        if (context instanceof Application && context != mApplication) {
            mApplication = (Application) context;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public void setBackgroundStateListener(BackgroundStateListener listener) {
        mListener = listener;
    }

    private void setBackground(boolean background) {
        if (mIsBackground == background) {
            return;
        }
        mIsBackground = background;
        if (mListener != null) {
            mListener.onBackgroundStateChanged(background);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        setBackground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount = Math.max(0, mStartedCount - 1);
        if (mStartedCount == 0 && !activity.isChangingConfigurations()) {
            setBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
