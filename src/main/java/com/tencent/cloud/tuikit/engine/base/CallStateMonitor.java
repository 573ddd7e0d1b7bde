/*
 * Reports whether a system phone call is active to a CallStateListener, using audio mode changes
 * on API level 31 and above and telephony call-state callbacks below it. The constructor picks one
 * path from Build.VERSION.SDK_INT and registers the matching listener. destroy() repeats the same
 * SDK check to unregister that listener. Both paths report only two values, connected (3) and
 * disconnected (4). The older path also posts a delayed recheck on the main looper after an
 * off-hook event, and destroy() cancels it.
 */
package com.tencent.cloud.tuikit.engine.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnModeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.Log;

import java.util.concurrent.TimeUnit;

public class CallStateMonitor {
    private static final String TAG = "CallStateMonitor";

    /**
     * These two numbers are the only values handed to CallStateListener.onCallStateChanged on
     * either path.
     */
    private static final int CALL_STATE_CONNECTED    = 3;
    private static final int CALL_STATE_DISCONNECTED = 4;

    /**
     * Compared with SDK_INT in both the constructor and destroy(), so both take the same branch on
     * a given device.
     */
    private static final int ANDROID_BUILD_VERSION_S = 31;

    private TelephonyManager mTelephonyManager;
    private TelephonyStateListener mTelephonyStateListener;
    private AudioManager mAudioManager;
    private AudioModeListener mAudioModeListener;

    public CallStateMonitor(CallStateListener listener) {
        Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CallStateMonitor init failed. Context is null");
            // Both managers stay null on this path, so destroy() would dereference a null
            // manager.
            return;
        }

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= ANDROID_BUILD_VERSION_S) {
            mAudioModeListener = new AudioModeListener(listener);
            // Callbacks run on the main executor, so AudioModeListener.mInCall is read and written
            // only on the main thread.
            mAudioManager.addOnModeChangedListener(context.getMainExecutor(), mAudioModeListener);
        } else {
            mTelephonyStateListener = new TelephonyStateListener(listener);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the pre-31 path registers here; destroy() ends it with LISTEN_NONE.
            mTelephonyManager.listen(mTelephonyStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void destroy() {
        if (Build.VERSION.SDK_INT >= ANDROID_BUILD_VERSION_S) {
            mAudioManager.removeOnModeChangedListener(mAudioModeListener);
        } else {
            mTelephonyManager.listen(mTelephonyStateListener, PhoneStateListener.LISTEN_NONE);
            // Drops any pending 5 s recheck so the listener is not called after teardown.
            mTelephonyStateListener.cancelCallEndTimeout();
        }
    }

    public interface CallStateListener  {
        void onCallStateChanged(int state);
    }

    /**
     * Ringing or in-call mode reports connected every time it arrives, while any other mode
     * reports disconnected only once after a connected. Example: RINGTONE, IN_CALL, NORMAL gives
     * connected, connected, disconnected, and a second NORMAL gives nothing.
     */
    private static class AudioModeListener implements AudioManager.OnModeChangedListener {
        private final CallStateListener mListener;

        /**
         * Set by ringing or in-call mode and cleared after reporting disconnected, so an unrelated
         * mode change with no prior call stays silent.
         */
        private boolean mInCall = false;
        public AudioModeListener(CallStateListener listener) {
            mListener = listener;
        }

        @Override
        public void onModeChanged(int mode) {
            switch (mode) {
                // ringing
                case AudioManager.MODE_RINGTONE:
                    // phone
                case AudioManager.MODE_IN_CALL: {
                    mInCall = true;
                    mListener.onCallStateChanged(CALL_STATE_CONNECTED);
                    break;
                }
                default: {
                    if (mInCall) {
                        mListener.onCallStateChanged(CALL_STATE_DISCONNECTED);
                        mInCall = false;
                    }
                }
            }
        }
    }

    /**
     * Not static because the recheck task reads the outer mTelephonyManager.
     */
    private class TelephonyStateListener extends PhoneStateListener {
        // wait 5s to check whether the call really ends.
        private final long CALL_END_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final CallStateListener mListener;
        private Runnable mCallEndTimeoutTask;

        public TelephonyStateListener(CallStateListener listener) {
            mListener = listener;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            switch (state) {
                // The pending recheck is cancelled first so the timeout cannot report a second
                // disconnected after this one.
                case TelephonyManager.CALL_STATE_IDLE: {
                    cancelCallEndTimeout();
                    mListener.onCallStateChanged(CALL_STATE_DISCONNECTED);
                    break;
                }
                // After reporting connected, a recheck 5 s later reports disconnected if the state
                // is idle by then. RINGING falls to default and is ignored, unlike the audio-mode
                // path.
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    mListener.onCallStateChanged(CALL_STATE_CONNECTED);
                    scheduleCallEndTimeout();
                    break;
                }
                default: {
                    break;
                }
            }
        }

        private void scheduleCallEndTimeout() {
            // Keeps at most one recheck pending; a repeated OFFHOOK restarts the 5 s window.
            cancelCallEndTimeout();

            mCallEndTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // If the call is still off-hook, nothing is reported and no further recheck is
                    // scheduled.
                    if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        cancelCallEndTimeout();
                        mListener.onCallStateChanged(CALL_STATE_DISCONNECTED);
                    }
                }
            };
            mHandler.postDelayed(mCallEndTimeoutTask, CALL_END_TIMEOUT_MS);
        }

        /**
         * Clearing the field makes later calls no-ops.
         */
        private void cancelCallEndTimeout() {
            if (mCallEndTimeoutTask != null) {
                mHandler.removeCallbacks(mCallEndTimeoutTask);
                mCallEndTimeoutTask = null;
            }
        }
    }
}
