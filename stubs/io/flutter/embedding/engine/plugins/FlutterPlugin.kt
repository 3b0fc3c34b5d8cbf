// Stand-ins for Flutter's FlutterPlugin, its binding and the engine's plug-in registry.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val platformViewRegistry: PlatformViewRegistry)
}

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)
}
