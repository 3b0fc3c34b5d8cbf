// Stand-ins for Flutter's platform views: the registry keeps each view type's factory for the Dart side.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    val view: View

    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: MessageCodec<Any?>) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewTypeId, factory) == null
}
