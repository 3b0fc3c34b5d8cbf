// Stand-in for Flutter's DartExecutor: keeps each channel's handler for the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) = handlers.set(channel, handler)
}
