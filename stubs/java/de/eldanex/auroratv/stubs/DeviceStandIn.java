/*
 * Stand-in for the TV's media hardware under Robolectric: a video decoder registered through
 * Robolectric's ShadowMediaCodec/ShadowMediaCodecList (it hands the compressed samples on as its
 * output; no picture is decoded), and the compositor that gives each SurfaceView its Surface. No
 * audio decoder is registered, so ExoPlayer plays the video track alone on its own clock.
 */
package de.eldanex.auroratv.stubs;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Map;
import java.util.WeakHashMap;

public final class DeviceStandIn {
    private static final Map<SurfaceView, Surface> SURFACES = new WeakHashMap<>();

    private DeviceStandIn() {}

    /** Registers the decoder; call once per Robolectric environment. */
    public static void install() {
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level()})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.decoder")
                .setIsEncoder(false).setIsSoftwareOnly(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder("standin.avc.decoder",
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (input, output) -> output.put(input)));
    }

    private static MediaCodecInfo.CodecProfileLevel level() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return level;
    }

    /** Gives every attached SurfaceView below root a Surface, as the compositor does. */
    public static void attachSurfaces(View root) {
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) attachSurfaces(group.getChildAt(i));
        }
        if (!(root instanceof SurfaceView view) || !view.isAttachedToWindow() || SURFACES.containsKey(view)) return;
        Surface surface = new Surface(new SurfaceTexture(false));
        SURFACES.put(view, surface);
        ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadows.shadowOf(view)).getFakeSurfaceHolder();
        SurfaceHolder holder = new Holder(fake, surface);
        for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The view's holder, answering with the compositor's Surface. */
    private static final class Holder implements SurfaceHolder {
        private final ShadowSurfaceView.FakeSurfaceHolder fake;
        private final Surface surface;

        Holder(ShadowSurfaceView.FakeSurfaceHolder fake, Surface surface) {
            this.fake = fake;
            this.surface = surface;
        }

        @Override public Surface getSurface() { return surface; }
        @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
        /**
         * Always false in this stub, even while surfaceCreated runs below, whereas Android's
         * SurfaceView holder reports true during that callback.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        /**
         * Size requests are ignored here, whereas on Android setFixedSize resizes the view's
         * surface and leads to surfaceChanged.
         */
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /**
         * Always null in this stub, whereas Android's holder returns a Canvas once its surface
         * exists.
         */
        @Override public android.graphics.Canvas lockCanvas() { return null; }
        @Override public android.graphics.Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return fake.getSurfaceFrame(); }
    }
}
