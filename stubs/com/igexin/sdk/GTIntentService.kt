// Stand-in for the push SDK's GTIntentService (not served here): a Service that takes each SDK event
// as a start intent (action ACTION_*, value in EXTRA_DATA) and hands it to the subclass callback.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.extras?.get(EXTRA_DATA)
        when (intent?.action) {
            ACTION_SERVICE_PID -> onReceiveServicePid(this, data as Int)
            ACTION_CLIENT_ID -> {
                (data as String?)?.let { PushManager.getInstance().keepClientId(this, it) }
                onReceiveClientId(this, data)
            }
            ACTION_DEVICE_TOKEN -> onReceiveDeviceToken(this, data as String?)
            ACTION_MESSAGE_DATA -> onReceiveMessageData(this, data as GTTransmitMessage?)
            ACTION_ONLINE_STATE -> onReceiveOnlineState(this, data as Boolean)
            ACTION_COMMAND_RESULT -> onReceiveCommandResult(this, data as GTCmdMessage?)
            ACTION_NOTIFICATION_ARRIVED -> onNotificationMessageArrived(this, data as GTNotificationMessage?)
            ACTION_NOTIFICATION_CLICKED -> onNotificationMessageClicked(this, data as GTNotificationMessage?)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    abstract fun onReceiveServicePid(context: Context?, pid: Int)
    abstract fun onReceiveClientId(context: Context?, clientId: String?)
    abstract fun onReceiveDeviceToken(context: Context?, deviceToken: String?)
    abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?)
    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)
    abstract fun onReceiveCommandResult(context: Context?, msg: GTCmdMessage?)
    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)
    abstract fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?)

    companion object {
        const val EXTRA_DATA = "data"
        const val ACTION_SERVICE_PID = "com.igexin.sdk.SERVICE_PID"
        const val ACTION_CLIENT_ID = "com.igexin.sdk.CLIENT_ID"
        const val ACTION_DEVICE_TOKEN = "com.igexin.sdk.DEVICE_TOKEN"
        const val ACTION_MESSAGE_DATA = "com.igexin.sdk.MESSAGE_DATA"
        const val ACTION_ONLINE_STATE = "com.igexin.sdk.ONLINE_STATE"
        const val ACTION_COMMAND_RESULT = "com.igexin.sdk.COMMAND_RESULT"
        const val ACTION_NOTIFICATION_ARRIVED = "com.igexin.sdk.NOTIFICATION_ARRIVED"
        const val ACTION_NOTIFICATION_CLICKED = "com.igexin.sdk.NOTIFICATION_CLICKED"
    }
}
