// Stand-ins for libVLC: no decoding. AWindow keeps what the player was told; vout() plays the native side.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout

class LibVLC(context: Context) {
    fun release() {}
}

class MediaPlayer(libVLC: LibVLC) {
    private val window = AWindow()
    private var listener: EventListener? = null
    private var videoTrack: IMedia.VideoTrack? = null

    fun getVLCVout(): IVLCVout = window

    fun setEventListener(listener: EventListener) { this.listener = listener }

    /**
     * Does nothing, unlike libVLC, which starts playback; events arrive only through vout().
     */
    fun play(uri: Uri) {}

    fun getCurrentVideoTrack() = videoTrack

    fun stop() {}

    fun release() {}

    fun vout(track: IMedia.VideoTrack) {
        videoTrack = track
        listener?.onEvent(Event(Event.Vout))
    }

    class Event(@JvmField val type: Int) {
        companion object {
            const val Vout = 274
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }
}

class AWindow : IVLCVout {
    var listener: IVLCVout.OnNewVideoLayoutListener? = null
    var width = 0
    var height = 0
    var sizeChanges = 0

    override fun setVideoView(videoView: SurfaceView) {}

    override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener) { listener = onNewVideoLayoutListener }

    override fun detachViews() { listener = null }

    override fun setWindowSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        sizeChanges++
    }
}
