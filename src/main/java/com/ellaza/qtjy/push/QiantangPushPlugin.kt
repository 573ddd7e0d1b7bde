package com.ellaza.qtjy.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * App 的 Flutter 插件：把个推事件发给 Flutter，并处理 Flutter 的调用
 */
class QiantangPushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private var ownChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        ownChannel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
            channel = it
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ownChannel?.setMethodCallHandler(null)
        if (channel === ownChannel) channel = null
        ownChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Flutter 侧 TIMPush 就绪后调用：同步已缓存的 token，之后的 token 回调也会同步
            "syncTimPushToken" -> {
                GetuiTimPushTokenBridge.syncCachedToken(context, call.argument<String>("reason") ?: "flutter")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "QiantangPushPlugin"
        const val CHANNEL = "com.ellaza.qtjy/push"

        @Volatile
        private var channel: MethodChannel? = null

        /**
         * 在主线程把事件发给 Flutter；插件尚未连接时记录并丢弃
         */
        fun sendMessageToFlutter(method: String, data: Map<String, Any?>) {
            if (channel == null) {
                Log.w(TAG, "Flutter 未连接，丢弃消息: $method")
                return
            }
            Handler(Looper.getMainLooper()).post { channel?.invokeMethod(method, data) }
        }
    }
}
