package com.ellaza.qtjy.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 透传消息通知的点击处理：通知 Flutter，并带着同样的数据把 App 拉到前台
 */
class TransmitNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_CLICKED) return
        val data = hashMapOf<String, Any?>()
        listOf("messageId", "taskId", "payload", "title", "content").forEach { key ->
            intent.getStringExtra(key)?.let { data[key] = it }
        }
        QiantangPushPlugin.sendMessageToFlutter("onTransmitNotificationClicked", data)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        launch.putExtras(intent)
        context.startActivity(launch)
    }

    companion object {
        const val ACTION_CLICKED = "com.ellaza.qtjy.TRANSMIT_NOTIFICATION_CLICKED"
    }
}
