// Stand-ins for libVLC's video output and media track interfaces.
package org.videolan.libvlc.interfaces

import android.view.SurfaceView

interface IVLCVout {
    fun setVideoView(videoView: SurfaceView)

    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener)

    fun detachViews()

    fun setWindowSize(width: Int, height: Int)

    interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vlcVout: IVLCVout, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }
}

interface IMedia {
    /**
     * Only frame rates; libVLC's VideoTrack also holds size and aspect.
     */
    class VideoTrack(@JvmField val frameRateNum: Int, @JvmField val frameRateDen: Int)
}
