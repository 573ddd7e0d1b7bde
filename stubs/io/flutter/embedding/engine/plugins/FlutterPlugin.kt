// Stand-in for Flutter's plugin API (no Flutter engine here): a plugin and the registry that attaches
// it to an engine.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = linkedMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        if (plugins.putIfAbsent(plugin.javaClass, plugin) == null) plugin.onAttachedToEngine(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>) = pluginClass in plugins

    fun removeAll() {
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
