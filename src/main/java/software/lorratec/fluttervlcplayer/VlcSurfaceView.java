/*
 * A black FrameLayout that hosts a libVLC video surface, letterboxes it to the source aspect ratio
 * and asks the display to match the stream frame rate. setMediaPlayer routes the player's video
 * output to the SurfaceView and registers this view for layout callbacks. onNewVideoLayout
 * computes the displayed aspect and posts it to the UI thread, where fitVideo resizes the centered
 * surface and reports the window size to libVLC. Frame size changes also rerun fitVideo. dispose
 * stops further fitting and drops the player reference.
 */
package software.lorratec.fluttervlcplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

final class VlcSurfaceView extends FrameLayout implements IVLCVout.OnNewVideoLayoutListener {

    private final SurfaceView video;
    private MediaPlayer player;
    private boolean disposed;
    private int lastWidth;
    private int lastHeight;
    private float frameRate;
    /**
     * Width over height of the displayed picture, including the sample aspect ratio; it stays 16:9
     * until libVLC reports a layout.
     */
    private double aspect = 16d / 9d;

    VlcSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(false);

        video = new SurfaceView(context);
        video.setFocusable(false);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                applyFrameRate();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                applyFrameRate();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    /** Pin the display refresh rate to the stream's frame rate (API 30+). */
    void setVideoFrameRate(float rate) {
        // An unchanged rate, within 0.001, does not trigger another setFrameRate request.
        if (Math.abs(frameRate - rate) < 0.001f) return;
        frameRate = rate;
        applyFrameRate();
    }

    private void applyFrameRate() {
        Surface surface = video.getHolder().getSurface();
        // setFrameRate needs API 30, and the surface must be valid, so a rate set before
        // surfaceCreated is only stored and applied by the holder callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && surface != null && surface.isValid()) {
            try {
                // API 31 adds a change strategy; CHANGE_FRAME_RATE_ALWAYS requests the switch even
                // when it is not seamless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    surface.setFrameRate(frameRate,
                            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                            Surface.CHANGE_FRAME_RATE_ALWAYS);
                } else {
                    surface.setFrameRate(frameRate,
                            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                }
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // Non-fatal: playback continues without frame-rate matching.
            }
        }
    }

    void setMediaPlayer(MediaPlayer player) {
        this.player = player;
        player.getVLCVout().setVideoView(video);
        // attachViews also registers this view as the listener that receives onNewVideoLayout.
        player.getVLCVout().attachViews(this);
        fitVideo();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitVideo();
    }

    private void fitVideo() {
        if (disposed) return;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before the first layout the size is zero; onSizeChanged calls this again once it is
        // known.
        if (viewWidth <= 0 || viewHeight <= 0) return;

        int width = viewWidth;
        int height = viewHeight;
        // Example: a 1920x1200 view (ratio 1.6) with 16:9 (1.778) takes the else branch, keeping
        // width 1920 and height round(1920 / 1.778) = 1080, so bars appear above and below.
        if ((double) viewWidth / viewHeight > aspect) {
            width = (int) Math.round(viewHeight * aspect);
        } else {
            height = (int) Math.round(viewWidth / aspect);
        }

        LayoutParams videoParams = (LayoutParams) video.getLayoutParams();
        if (videoParams.width != width || videoParams.height != height) {
            video.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
        }
        // Caching the last size avoids sending an unchanged window size to libVLC.
        if (player != null && (lastWidth != width || lastHeight != height)) {
            lastWidth = width;
            lastHeight = height;
            player.getVLCVout().setWindowSize(width, height);
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                 int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (visibleWidth <= 0 || visibleHeight <= 0) return;
        // Example: 720x576 visible with SAR 16:15 gives 1.25 × 1.067 ≈ 1.333, i.e. 4:3. A zero or
        // negative SAR part counts as square pixels.
        final double sourceAspect = ((double) visibleWidth / visibleHeight)
                * ((sarNum > 0 && sarDen > 0) ? (double) sarNum / sarDen : 1d);
        // Apply the new aspect on the UI thread.
        post(() -> {
            // The posted task can run after dispose, so it rechecks the flag before touching the
            // layout.
            if (disposed) return;
            aspect = sourceAspect;
            fitVideo();
        });
    }

    void dispose() {
        // Once set, fitVideo and any pending layout tasks do nothing.
        disposed = true;
        player = null;
    }

    Bitmap getBitmap() {
        return null;
    }
}
