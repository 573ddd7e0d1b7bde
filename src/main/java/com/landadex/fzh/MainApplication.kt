/*
 * Keeps the superclass startup and then, at process start, creates the high-importance
 * "getui_default_channel" notification channel that GetuiPushService posts to. It also initializes
 * WorkManager with a custom configuration. Each of these two steps catches its own exceptions, so
 * a failure in either is only logged and does not stop startup.
 */
package com.landadex.fzh

import android.content.Context

import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication

/**
 * 自定义 Application，继承 TencentCloudChatPushApplication 以保持腾讯云 Push 的 SDK 逻辑完整性。
 */
class MainApplication : TencentCloudChatPushApplication() {

    override fun onCreate() {
        // super.onCreate runs first, so the superclass's push setup happens before the channel and
        // WorkManager steps.
        super.onCreate()
        // 创建个推通知通道
        createGetuiNotificationChannel()
        // 配置 WorkManager 日志级别
        try {
            // WorkManager.initialize throws IllegalStateException if WorkManager is already
            // initialized; the catch absorbs that, and the custom logging level is then not
            // applied.
            val config = androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO) // 只显示 INFO 及以上级别，减少 DEBUG 日志
                .build()
            androidx.work.WorkManager.initialize(this, config)
        } catch (e: Exception) {
            // 初始化失败时只打印堆栈，不影响应用运行
            e.printStackTrace()
        }
    }
    
    /**
     * 创建个推通知通道（Android 8.0+）
     */
    private fun createGetuiNotificationChannel() {
        // The channel API exists only from API 26, so older devices skip this step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val channelId = "getui_default_channel"
                val channelName = "推送通知"
                val importance = android.app.NotificationManager.IMPORTANCE_HIGH // 高重要性，确保通知显示
                val channel = android.app.NotificationChannel(channelId, channelName, importance).apply {
                    description = "接收推送消息"
                    lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                    enableVibration(true)
                    enableLights(true)
                    setBypassDnd(false)
                    setShowBadge(false)
                }
                // Recreating an existing channel ID updates only its name and description; the
                // importance and other settings chosen the first time are kept.
                notificationManager.createNotificationChannel(channel)
                android.util.Log.d("MainApplication", "个推通知渠道创建成功: $channelId")
            } catch (e: Exception) {
                // 如果创建失败，记录错误但不影响应用运行
                android.util.Log.e("MainApplication", "创建通知渠道失败: ${e.message}", e)
            }
        }
    }
}
