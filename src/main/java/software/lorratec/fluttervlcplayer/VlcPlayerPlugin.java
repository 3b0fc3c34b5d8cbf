/*
 * Registers one platform view type whose factory builds, for each view, a libVLC player shown
 * through a VlcSurfaceView. Each PlayerView owns its own LibVLC and MediaPlayer, starts playback
 * as soon as it is constructed, and listens to the player's events. When a video output appears,
 * it reads the current track's frame rate and passes it to the view. dispose() tears down in
 * order: first the view, then stopping, detaching the output views, and releasing the player
 * before the LibVLC it was built on.
 */
package software.lorratec.fluttervlcplayer;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/** The player plug-in: each platform view plays its creation arguments' "url" in a VlcSurfaceView. */
public final class VlcPlayerPlugin implements FlutterPlugin {
    static final String VIEW_TYPE = "software.lorratec.fluttervlcplayer/vlc_player";

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                // The creation arguments are cast to a map, so arguments of any other type throw
                // ClassCastException here.
                return new PlayerView(context, (String) ((Map<?, ?>) args).get("url"));
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    static final class PlayerView implements PlatformView, MediaPlayer.EventListener {
        private final LibVLC libVLC;
        final MediaPlayer mediaPlayer;
        private final VlcSurfaceView view;

        PlayerView(Context context, String url) {
            libVLC = new LibVLC(context);
            mediaPlayer = new MediaPlayer(libVLC);
            view = new VlcSurfaceView(context);
            view.setMediaPlayer(mediaPlayer);
            mediaPlayer.setEventListener(this);
            mediaPlayer.play(Uri.parse(url));
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (event.type != MediaPlayer.Event.Vout) {
                return;
            }
            IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
            // A null track, or a zero numerator or denominator, is skipped, since the float
            // division would give zero, infinity or NaN; for example 30000/1001 gives about 29.97.
            if (track != null && track.frameRateNum > 0 && track.frameRateDen > 0) {
                view.setVideoFrameRate((float) track.frameRateNum / track.frameRateDen);
            }
        }

        @Override
        public void dispose() {
            view.dispose();
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            libVLC.release();
        }
    }
}
