/*
 * Listens on the app-local broadcast bus for the push wake-up login action and, when the intent's
 * "ext" JSON carries a call id, reports a push-received event through the call engine's
 * experimental API. The constructor registers an anonymous receiver with LocalBroadcastManager
 * using the application context. Control then runs onReceive, onReceiveHandler,
 * parseCallIdFromIntent and reportEvent in turn, and failures are logged rather than rethrown.
 */
package com.tencent.cloud.tuikit.engine.impl.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.common.ContextProvider;

import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformBroadcastReceiver {
    final String TAG                = "PlatformBroadcastReceiver";
    final int    PUSH_RECEIVED_ID   = 171012;
    private final String APP_WAKEUP_BY_PUSH_EVENT = "com.tencent.TIMPush.BROADCAST_IM_LOGIN_AFTER_APP_WAKEUP";

    public PlatformBroadcastReceiver() {
        // 注册监听器
        BroadcastReceiver myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveHandler(intent);
            }
        };

        // 创建过滤器，指定只接收指定类型的广播
        IntentFilter filter = new IntentFilter();
        // The filter admits only this action, yet onReceiveHandler checks it again before doing
        // any work.
        filter.addAction(APP_WAKEUP_BY_PUSH_EVENT);

        // 注册广播接收器
        LocalBroadcastManager.getInstance(ContextProvider.getApplicationContext())
                .registerReceiver(myReceiver, filter);
    }

    /**
     * Sends
     * {"api":"reportEventToChatKibana","params":{"eventId":PUSH_RECEIVED_ID,"callId":callId}} as a
     * string to the engine instance built from the application context.
     */
    private void reportEvent(String callId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("eventId", PUSH_RECEIVED_ID);
        params.put("callId", callId);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("api", "reportEventToChatKibana");
        jsonObject.put("params", params);

        TUICallEngine.createInstance(ContextProvider.getApplicationContext())
                .callExperimentalAPI(jsonObject.toString());
    }

    private void onReceiveHandler(Intent intent) {
        // Objects.equals also accepts a null action without throwing.
        if (!Objects.equals(intent.getAction(), APP_WAKEUP_BY_PUSH_EVENT)) {
            return;
        }
        try {
            String callId = parseCallIdFromIntent(intent);
            // Nothing is reported when the id is absent or empty.
            if (callId == null || callId.isEmpty()) {
                return;
            }
            this.reportEvent(callId);
        } catch (Exception e) {
            Logger.getLogger(TAG).info("Error handling VoIP push: " + e.getMessage());
        }
    }

    private String parseCallIdFromIntent(Intent intent) {
        try {
            String ext = intent.getStringExtra("ext");
            // Returns null when the extra is missing or empty, lacks "call_id", or is malformed
            // JSON; for example, ext {"call_id":"abc"} yields "abc".
            if (ext != null && !ext.isEmpty()) {
                JSONObject extObj = new JSONObject(ext);
                if (extObj.has("call_id")) {
                    return extObj.getString("call_id");
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(TAG).info("Failed to parse call_id from intent: " + e.getMessage());
        }
        return null;
    }
}
