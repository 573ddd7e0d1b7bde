// Stand-in for the Flutter engine (no Dart VM here): holds the plugins and a messenger that logs
// and keeps each call sent to Dart, and hands calls from Dart to the channel handlers.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    fun destroy() = plugins.removeAll()

    class DartExecutor : BinaryMessenger {
        private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

        /** Calls sent to Dart, with their channel. */
        val sent = mutableListOf<Pair<String, MethodCall>>()

        override fun send(channel: String, call: MethodCall) {
            Log.i("FlutterEngine", "to Dart on $channel: $call")
            sent += channel to call
        }

        override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        /** A method call from Dart on [channel]; false when no handler listens there. */
        fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
            val handler = handlers[channel] ?: return false
            handler.onMethodCall(call, result)
            return true
        }
    }
}
