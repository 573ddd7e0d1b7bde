/*
 * Receives Getui push SDK callbacks and forwards each one to Flutter through
 * QiantangPushPlugin.sendMessageToFlutter, as an event name plus a string-keyed map. It also
 * caches the client ID and vendor token through GetuiTimPushTokenBridge when a context is present.
 * Pass-through messages are decoded as UTF-8, parsed as JSON for an optional title and content,
 * sent to Flutter, and then shown as a local notification whose tap sends a broadcast to
 * TransmitNotificationReceiver. Notification-message callbacks copy the SDK message's fields into
 * a map by reflection. On a click, that same map goes both to Flutter and into the launch intent,
 * so the activity still receives it if the Flutter send fails. Local notifications use
 * "getui_default_channel", which is created here only if it does not exist yet.
 */
package com.ellaza.qtjy.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

/**
 * 个推消息接收服务
 * 处理透传消息、CID、在线/离线事件等
 */
class GetuiPushService : GTIntentService() {
    
    /**
     * 通过反射安全获取字段值，失败时返回 null
     */
    private fun getFieldValue(obj: Any, fieldName: String): Any? {
        // getDeclaredField searches only the object's own runtime class, not its superclasses. A
        // missing field, a denied access or any other exception all return null, so callers cannot
        // tell "absent" apart from "unreadable".
        return try {
            val field = obj.javaClass.getDeclaredField(fieldName)
            field.isAccessible = true
            field.get(obj)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 构建通知数据 HashMap
     */
    private fun buildNotificationData(msg: GTNotificationMessage): HashMap<String, Any> {
        // A key is added only when its field is found and its value is not null, so any key may be
        // missing from the map. For appId, the elvis fallback to "appid" runs only when the first
        // lookup yields null, because a successful let returns Unit, which is not null.
        val data = hashMapOf<String, Any>()
        
        // appId 字段名可能为 appId 或 appid
        getFieldValue(msg, "appId")?.let { data["appId"] = it }
            ?: getFieldValue(msg, "appid")?.let { data["appId"] = it }
        getFieldValue(msg, "pkgName")?.let { data["pkgName"] = it }
        getFieldValue(msg, "clientId")?.let { data["clientId"] = it }
        getFieldValue(msg, "taskId")?.let { data["taskId"] = it }
        getFieldValue(msg, "messageId")?.let { data["messageId"] = it }
        
        // Values keep their raw runtime types (Any), which is why the click handler later uses
        // casts and toString on them.
        getFieldValue(msg, "title")?.let { data["title"] = it }
        getFieldValue(msg, "content")?.let { data["content"] = it }
        getFieldValue(msg, "payload")?.let { data["payload"] = it }
        getFieldValue(msg, "url")?.let { data["url"] = it }
        getFieldValue(msg, "intentUri")?.let { data["intentUri"] = it }
        
        return data
    }
    
    /**
     * 收到个推 CID（Client ID）
     */
    override fun onReceiveClientId(context: Context?, clientId: String?) {
        // A null clientId is dropped entirely. Caching needs a context, but the Flutter event is
        // sent even without one.
        if (clientId != null) {
            // 缓存 CID
            if (context != null) {
                GetuiTimPushTokenBridge.cacheClientId(context, clientId)
            }
            // 通知 Flutter
            val data = hashMapOf("clientId" to clientId)
            QiantangPushPlugin.sendMessageToFlutter("onReceiveClientId", data)
        }
    }

    /**
     * 收到个推厂商 deviceToken
     */
    override fun onReceiveDeviceToken(context: Context?, deviceToken: String?) {
        if (deviceToken != null) {
            // Only the first six characters of the token are logged.
            android.util.Log.d("GetuiPush", "收到个推厂商 token: ${deviceToken.take(6)}***")
            
            // 缓存厂商 token
            if (context != null) {
                GetuiTimPushTokenBridge.cacheDeviceToken(context, deviceToken)
            }
            
            // 同时发送到 Flutter 侧
            val data = hashMapOf("deviceToken" to deviceToken)
            QiantangPushPlugin.sendMessageToFlutter("onReceiveDeviceToken", data)
        }
    }
    
    /**
     * 收到个推透传消息
     * 如果 payload 中包含 title 和 content，会自动显示通知
     */
    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        if (msg != null) {
            // A null payload becomes an empty string. Parsing "" as JSON throws, so title and
            // content then stay null.
            val payload = msg.payload ?: ByteArray(0)
            val payloadString = String(payload, Charsets.UTF_8)
            
            // 尝试解析 payload，提取 title 和 content 用于显示通知
            var title: String? = null
            var content: String? = null
            try {
                val payloadJson = org.json.JSONObject(payloadString)
                // optString with a null fallback returns null for a missing key, and takeIf turns
                // "" into null, so an empty value counts as absent. A non-string JSON value such
                // as 5 comes back as "5".
                title = payloadJson.optString("title", null)?.takeIf { it.isNotEmpty() }
                content = payloadJson.optString("content", null)?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                // payload 不是 JSON 格式，不影响消息接收
                android.util.Log.d("GetuiPush", "透传消息 payload 不是 JSON 格式: $payloadString")
            }
            
            // 发送消息到 Flutter
            val data = hashMapOf(
                "messageId" to msg.messageId,
                "taskId" to msg.taskId,
                "payload" to payloadString,
                "appId" to msg.appid,
                "clientId" to msg.clientId
            )
            // title and content are added only when parsed. The other five keys are always
            // present, though their values may be null.
            if (title != null) data["title"] = title
            if (content != null) data["content"] = content
            
            // The Flutter event is sent before any notification and does not depend on context.
            QiantangPushPlugin.sendMessageToFlutter("onReceiveMessageData", data)
            
            // 如果有 title 或 content，显示通知
            if (context != null) {
                // Because a missing title falls back to "新消息", displayTitle is never empty, so the
                // check below always passes. For example, a non-JSON payload still posts a
                // notification titled 新消息 with empty text.
                val displayTitle = title ?: "新消息"
                val displayContent = content ?: ""
                // 只要有 title 或 content 任一即可显示
                if (displayTitle.isNotEmpty() || displayContent.isNotEmpty()) {
                    showTransmitMessageNotification(context, displayTitle, displayContent, msg.messageId, msg.taskId, payloadString)
                }
            }
        }
    }
    
    /**
     * 显示透传消息通知
     * 点击通知时发送广播，由 TransmitNotificationReceiver 处理
     */
    private fun showTransmitMessageNotification(
        context: Context,
        title: String,
        content: String,
        messageId: String?,
        taskId: String?,
        payload: String
    ) {
        // Any failure while building or posting the notification is only logged, so the Flutter
        // event already sent is unaffected.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // 确保通知渠道已创建（Android 8.0+）
            val channelId = "getui_default_channel"
            // Notification channels exist only from API 26. Below that, NotificationCompat ignores
            // the channel ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val existingChannel = notificationManager.getNotificationChannel(channelId)
                // If the channel already exists, for example because MainApplication created it at
                // startup, it is used as is and not recreated.
                if (existingChannel == null) {
                    // 渠道不存在，创建新渠道
                    val channelName = "推送通知"
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel(channelId, channelName, importance).apply {
                        description = "接收推送消息"
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        enableVibration(true)
                        enableLights(true)
                        setShowBadge(false)
                    }
                    notificationManager.createNotificationChannel(channel)
                }
            }
            
            // 创建点击 Intent，发送广播到 TransmitNotificationReceiver
            val clickIntent = Intent(context, TransmitNotificationReceiver::class.java).apply {
                // This action and these extras are what TransmitNotificationReceiver reads on tap.
                // payload is the full decoded string, not only the parsed fields.
                action = TransmitNotificationReceiver.ACTION_CLICKED
                putExtra("messageId", messageId)
                putExtra("taskId", taskId)
                putExtra("payload", payload)
                putExtra("title", title)
                putExtra("content", content)
            }
            
            // Keying the request code on messageId gives each message its own PendingIntent; with
            // FLAG_UPDATE_CURRENT, a repeated messageId overwrites the earlier intent's extras. A
            // null messageId falls back to the current time truncated to Int. FLAG_IMMUTABLE
            // satisfies the requirement, from Android 12 on, to declare mutability.
            val requestCode = messageId?.hashCode() ?: System.currentTimeMillis().toInt()
            val clickPendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // 使用 NotificationCompat 创建通知
            val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(getNotificationIcon(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true) // 点击后自动取消
                .setOngoing(false) // 不常驻，可以滑动删除
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(clickPendingIntent) // 设置点击处理
            
            val notification = builder.build()
            
            // 显示通知（使用唯一的 ID）
            val notificationId = messageId?.hashCode() ?: System.currentTimeMillis().toInt()
            // The ID uses the same derivation as the request code, so a repeated messageId
            // replaces the earlier notification instead of adding a second one. With a null
            // messageId, the time is read again and may differ from the request code.
            notificationManager.notify(notificationId, notification)
            
            android.util.Log.d("GetuiPush", "透传消息通知已显示: $title (with click handler)")
        } catch (e: Exception) {
            android.util.Log.e("GetuiPush", "创建透传消息通知失败: ${e.message}", e)
        }
    }
    
    /**
     * 获取通知小图标（使用应用图标）
     */
    private fun getNotificationIcon(context: Context): Int {
        // applicationInfo.icon is a resource ID that is 0 when no icon is set; that case does not
        // throw, so the system icon is used only if reading it raises an exception.
        return try {
            // 尝试使用应用图标
            context.applicationInfo.icon
        } catch (e: Exception) {
            // 如果失败，使用系统默认图标
            android.R.drawable.ic_dialog_info
        }
    }
    
    /**
     * 收到在线状态变化
     */
    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        // This event is forwarded regardless of whether context is null.
        val data = hashMapOf("online" to online)
        QiantangPushPlugin.sendMessageToFlutter("onReceiveOnlineState", data)
    }
    
    /**
     * 收到控制指令执行反馈
     */
    override fun onReceiveCommandResult(context: Context?, msg: GTCmdMessage?) {
        if (msg != null) {
            // Only the command's action is forwarded; no other field of the message reaches
            // Flutter.
            val data = hashMapOf("action" to msg.action)
            QiantangPushPlugin.sendMessageToFlutter("onReceiveCommandResult", data)
        }
    }
    
    /**
     * 通知消息到达
     */
    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        if (msg != null) {
            // The arrival event carries the same reflection-built map as the click event.
            val data = buildNotificationData(msg)
            QiantangPushPlugin.sendMessageToFlutter("onNotificationMessageArrived", data)
        }
    }
    
    /**
     * 通知消息被点击
     */
    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        android.util.Log.d("GetuiPush", "=== 通知被点击 (notification message) ===")
        
        // Unlike the arrival callback, this one also needs context, because it starts an activity.
        if (context == null || msg == null) {
            android.util.Log.e("GetuiPush", "onNotificationMessageClicked: context or msg is null")
            return
        }
        
        val data = buildNotificationData(msg)
        android.util.Log.d("GetuiPush", "通知数据: $data")
        
        // 1. 尝试发送消息到 Flutter
        try {
            // This call is guarded separately so that a throwing Flutter send does not stop the
            // app launch below.
            QiantangPushPlugin.sendMessageToFlutter("onNotificationMessageClicked", data)
            android.util.Log.d("GetuiPush", "已调用 sendMessageToFlutter (notification)")
        } catch (e: Exception) {
            android.util.Log.w("GetuiPush", "sendMessageToFlutter 调用失败（可能是冷启动）: ${e.message}", e)
        }
        
        // 2. 同时启动 App（确保 App 在前台，并将 payload 传递给 MainActivity）
        try {
            val packageManager = context.packageManager
            // This returns the package's launcher activity intent, or null if the package declares
            // none.
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                // 将通知数据添加到 Intent，供 MainActivity 读取
                val messageId = data["messageId"] as? String
                val taskId = data["taskId"] as? String
                val payloadStr = data["payload"]?.toString() // Any? -> String?
                val titleStr = data["title"]?.toString() // Any? -> String?
                val contentStr = data["content"]?.toString() // Any? -> String?

                intent.apply {
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance to the top and
                    // delivers the intent to it instead of stacking a new one. NEW_TASK is needed
                    // because this runs from a Service context, not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("messageId", messageId)
                    putExtra("taskId", taskId)
                    putExtra("payload", payloadStr)
                    putExtra("title", titleStr)
                    putExtra("content", contentStr)
                    // This marker lets the launched activity tell these extras apart from an
                    // ordinary launch.
                    putExtra("fromNotificationMessage", true)
                }
                context.startActivity(intent)
                android.util.Log.d("GetuiPush", "App 已启动（notification），通知数据已传递给 MainActivity")
            } else {
                android.util.Log.w("GetuiPush", "getLaunchIntentForPackage 返回 null，无法启动 MainActivity")
            }
        } catch (e: Exception) {
            android.util.Log.e("GetuiPush", "启动 MainActivity 处理通知点击失败: ${e.message}", e)
        }
    }

    /**
     * The SDK's service process ID is received and ignored.
     */
    override fun onReceiveServicePid(context: Context?, pid: Int) {
        // no-op
    }
}
