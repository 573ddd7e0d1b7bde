/*
 * Forwards app foreground/background changes and system call state to native code through the
 * handle in mNativeSystemInfo. Registering with AppStateMonitor and creating the CallStateMonitor
 * happen on the main thread, and destroy() tears both down on the main thread the same way. A
 * change equal to the last value forwarded is dropped, so native code receives only transitions.
 * Static helpers return device model, OS version and language strings.
 */
package com.tencent.cloud.tuikit.engine.base;

import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.base.annotations.JNINamespace;
import com.tencent.liteav.base.system.LiteavSystemInfo;

import java.util.Locale;

@JNINamespace("tuikit::engine::basic")
public class SystemInfoAndroid {
    private long mNativeSystemInfo;

    private CallStateMonitor mCallStateMonitor;
    /**
     * Starts at 0, which matches neither 3 nor 4, so the first reported call state always passes
     * through.
     */
    private int mLastCallState = 0;
    private boolean mIsBackground = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SystemInfoAndroid(long nativeSystemInfo) {
        mNativeSystemInfo = nativeSystemInfo;

        runOnMainThread(() -> {
            AppStateMonitor.getInstance().setBackgroundStateListener(background -> onAppBackgroundStateChanged(background));

            mCallStateMonitor = new CallStateMonitor(state -> onCallStateChanged(state));
        });
    }

    /**
     * Runs at once on the main thread; otherwise it is queued, so the constructor can return
     * before the monitors exist.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public void destroy() {
        mNativeSystemInfo = 0;

        runOnMainThread(() -> {
            AppStateMonitor.getInstance().setBackgroundStateListener(null);
            mCallStateMonitor.destroy();
        });
    }

    public static String getModel() {
        return LiteavSystemInfo.getModel();
    }

    public static String getSystemOSVersion() {
        return LiteavSystemInfo.getSystemOSVersion();
    }

    public static String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        // Example: an English, United States locale gives "en-US"; an empty country gives "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public void onAppBackgroundStateChanged(boolean background) {
        if (mIsBackground == background) {
            return;
        }
        mIsBackground = background;
        // The boolean crosses to native as 1 for background and 0 for foreground.
        nativeOnAppBackgroundStateChanged(mNativeSystemInfo, background ? 1 : 0);
    }

    public void onCallStateChanged(int state) {
        if (mLastCallState == state) {
            return;
        }
        mLastCallState = state;
        nativeOnSystemCallStateChanged(mNativeSystemInfo, state);
    }

    private static native void nativeOnAppBackgroundStateChanged(long nativeSystemInfo, int isBackground);

    private static native void nativeOnSystemCallStateChanged(long nativeSystemInfo, int state);
}
