/*
 * Runs the library's video paths: camera capture encoded by a registered MediaCodec H.264 encoder
 * and then by software, plus quality changes and a preview snapshot. It also covers Camera2
 * rotation, the brand-based choice of encoder, touch handling on a zoomed decode preview, two
 * decode previews on one tag, and remote decoding with snapshot and MP4 recording. Each callback
 * of the shared listener appends a row to events, tagged by kind in slot 0. events(kind) filters
 * these rows, so the assertions read results in arrival order. Tests that register the listener or
 * start a decode undo that at their end, because every test gets the same media object from
 * TK_getInstance.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.MotionEvent;

import com.tutk.libTUTKMedia.inner.ITUTKMedia;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.libTUTKMedia.inner.SimpleMediaListener;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tutk.libTUTKMedia.MediaTestSupport.hasNal;
import static com.tutk.libTUTKMedia.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's video calls as the live-view screens use them. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Holds the JPEG snapshots and the MP4 recording; it is emptied after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final ITUTKMedia media = TUTKMedia.TK_getInstance();
    /**
     * Each row is a kind string followed by that callback's values. The copy-on-write list lets
     * events(kind) iterate while callbacks append.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Never assigned in this class, so the listener's first startCapture passes false.
     */
    private boolean softEncode;

    /**
     * Binds and starts capture when an encode preview is ready, and starts decoding tag "peer"
     * when a decode preview is ready. The other callbacks only record rows for the assertions.
     */
    private final OnMediaListener listener = new SimpleMediaListener() {
        @Override
        public void onVideoEncodePreviewInit(BaseEncodePreview preview) {
            // The preview is bound before capture starts, so startCapture has a view to capture
            // from.
            media.TK_encode_bindView(preview);
            media.TK_preview_startCapture("video/avc", softEncode);
        }

        @Override
        public void onVideoEncodeUnSupport() {
            events.add(new Object[]{"unsupported"});
        }

        @Override
        public void onVideoEncodeCallback(byte[] buffer, int width, int height, boolean key, long ts) {
            // The buffer is cloned, so the stored bytes stay intact even if the caller reuses its
            // array.
            events.add(new Object[]{"encoded", buffer.clone(), width + "x" + height, key});
        }

        @Override
        public void onVideoEncodeSnapshot(boolean ok) {
            events.add(new Object[]{"previewSnapshot", ok});
        }

        @Override
        public void onVideoDecodePreviewInit(BaseDecodePreview preview) {
            media.TK_decode_startDecodeVideo(preview, "peer", "video/avc", true);
        }

        @Override
        public void onVideoDecodeCallback(Object tag, byte[] frame, int width, int height) {
            events.add(new Object[]{"decoded", tag, width + "x" + height});
        }

        @Override
        public void onVideoDecodeSnapshot(Object tag, boolean ok) {
            events.add(new Object[]{"snapshot", ok});
        }

        @Override
        public void onVideoDecodeRecord(Object tag, boolean ok) {
            events.add(new Object[]{"record", ok});
        }
    };

    private List<Object[]> events(String kind) {
        // Returns a fresh list on each call, so an index such as get(0) refers to the oldest row
        // of that kind still in events.
        List<Object[]> found = new CopyOnWriteArrayList<>();
        for (Object[] e : events) {
            if (e[0].equals(kind)) {
                found.add(e);
            }
        }
        return found;
    }

    /** The device's hardware H.264 encoder, served through MediaCodec. */
    private static void installDeviceEncoder() {
        // 320x240 matches the I420 buffer sizes given to the encoder config below.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // Lists an H.264 encoder that accepts YUV420Flexible input, so MediaCodec lookups for
        // "video/avc" find a hardware encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Input buffers hold one 320x240 I420 frame, 320*240*3/2 = 115200 bytes; outputs get twice
        // that, 230400 bytes. Each buffer is encoded by a new jcodec encoder, so every output is
        // the first frame of its own stream.
        ShadowMediaCodec.addEncoder("c2.device.avc.encoder", new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 320 * 240 * 3, (in, out) -> {
            byte[] i420 = new byte[in.remaining()];
            in.get(i420);
            out.put(MediaTestSupport.encode(H264Encoder.createH264Encoder(), i420, 320, 240));
        }));
    }

    /** Feeds camera frames as the device delivers them until an encoded frame comes out. */
    private void feedCamera(CameraEncodePreview preview, int w, int h) throws Exception {
        // The camera the preview opened is read from its private field, so its shadow can deliver
        // preview frames.
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        // At most 100 frames, 80 ms apart, which is about 8 s of capture. It stops early once an
        // encoded row appears. The frame index i moves the gradient, so frames differ.
        for (int i = 0; i < 100 && events("encoded").isEmpty(); i++) {
            shadowOf(camera).invokePreviewCallback(MediaTestSupport.i420(w, h, i));
            Thread.sleep(80);
        }
        // Covers a frame that is still being encoded when the loop ends.
        waitFor(() -> !events("encoded").isEmpty());
    }

    @Test
    public void cameraEncodePreviewHardwareThenSoftwareWithQualityAndSnapshot() throws Exception {
        // Camera ids 0 and 1 get facing 0 and 1, the platform's back and front values.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        installDeviceEncoder();
        media.TK_registerListener(listener);
        CameraEncodePreview preview = new CameraEncodePreview(RuntimeEnvironment.getApplication(), null);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The test starts no capture itself. It relies on this to bring about
        // onVideoEncodePreviewInit, where the listener binds and starts capture.
        preview.onSurfaceTextureAvailable(texture, 320, 240);

        feedCamera(preview, 320, 240);
        Object[] hardware = events("encoded").get(0);
        // The first encoded frame must carry an SPS (type 7) and an IDR slice (type 5), and its
        // size must be the 320x240 that was fed.
        assertTrue(hasNal((byte[]) hardware[1], 7) && hasNal((byte[]) hardware[1], 5));
        assertEquals("320x240", hardware[2]);
        // the declared level covers 320x240 at 10 fps
        MediaCodec codec = ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "mHardwareEncode"), "mCodec");
        assertTrue(codec.getInputFormat().getInteger(MediaFormat.KEY_LEVEL) >= MediaCodecInfo.CodecProfileLevel.AVCLevel11);

        File jpg = new File(dir.getRoot(), "preview.jpg");
        media.TK_preview_snapshot(jpg.getPath());
        // get(0) is read right after the call with no wait, so the test needs the snapshot result
        // delivered before TK_preview_snapshot returns.
        assertEquals(true, events("previewSnapshot").get(0)[1]);
        assertTrue(jpg.length() > 0);

        // Arguments are the resolution, bitrate 2.0f, 15 fps and a GOP of 1; the getters below
        // must return each value as given.
        media.TK_preview_changeQuality(MediaCodecUtils.PREVIEW_RESOLUTION_MIDDLE, 2.0f, 15, 1);
        assertArrayEquals(MediaCodecUtils.PREVIEW_RESOLUTION_MIDDLE, media.TK_preview_getResolution());
        assertEquals(2.0f, media.TK_preview_getBitrate(), 0);
        assertEquals(15, media.TK_preview_getFPS());
        assertEquals(1, media.TK_preview_getGOP());
        // Of the two cameras registered above, the front one is expected to be the one in use.
        assertEquals(BaseEncodePreview.CAMERA_FRONT, media.TK_preview_getCamera());

        // MediaCodec no longer serves H.264: the app falls back to the software encoder
        media.TK_preview_stopCapture();
        // Both the codec list and the codec configs are emptied, so no MediaCodec H.264 encoder is
        // left.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        // Clearing events makes events("encoded").get(0) below the first software frame, not the
        // old hardware one.
        events.clear();
        media.TK_preview_startCapture("video/avc", false);
        // With no codec left, asking for the MediaCodec path must report unsupported exactly once,
        // already by the time startCapture returns.
        assertEquals(1, events("unsupported").size());
        // Capture is stopped before it is started again, this time on the software path.
        media.TK_preview_stopCapture();
        media.TK_preview_startCapture("video/avc", true);
        feedCamera(preview, 640, 480);
        Object[] software = events("encoded").get(0);
        assertTrue(hasNal((byte[]) software[1], 7) && hasNal((byte[]) software[1], 5));
        // The encoded size follows the 640x480 frames fed in, and the first frame is flagged as a
        // key frame.
        assertEquals("640x480", software[2]);
        assertEquals(true, software[3]);

        // The binding and the listener are undone, because the next test gets the same media
        // object.
        media.TK_encode_unBindView();
        media.TK_unRegisterListener(listener);
    }

    @Test
    public void camera2FrontSensorAt270TurnedOnceEncodesUnrotated() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Registers camera "1" with a sensor turned 270 degrees, for the Camera2 preview to find.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        CameraEncodePreview2 preview = new CameraEncodePreview2(RuntimeEnvironment.getApplication());
        preview.setRotation(1);
        // After setRotation(1) on a 270-degree sensor, the encoder must receive frames with no
        // rotation.
        assertEquals(0, preview.getEncodeRotation());
        preview.unBindView();
    }

    @Test
    public void brandListedForSoftwareEncodingGetsIt() {
        ShadowBuild.setBrand("Allwinner");
        // For a brand the utility lists, H.264 support must come back as the software encoder even
        // though no codec is queried here.
        assertEquals(MediaCodecUtils.ENCODE_SOFT, MediaCodecUtils.getEncodeSupport("video/avc"));
    }

    @Test
    public void dragOnAZoomedPreviewIsNoClick() {
        CameraDecodePreview preview = new CameraDecodePreview(RuntimeEnvironment.getApplication());
        // A 200x150 size puts the touch points inside the view without a window.
        preview.layout(0, 0, 200, 150);
        preview.enableScale(true);
        // the content is above its minimum scale, so a drag pans it
        preview.setScaleMin(0.5f);
        // A one-slot array, so the click lambda can count.
        int[] clicks = {0};
        preview.setOnClickListener(v -> clicks[0]++);
        // A drag from (100,75) to (60,40), then a tap at (100,75) where nothing moves.
        int[][] dragThenTap = {{MotionEvent.ACTION_DOWN, 100, 75}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_UP, 60, 40},
                {MotionEvent.ACTION_DOWN, 100, 75}, {MotionEvent.ACTION_UP, 100, 75}};
        for (int[] e : dragThenTap) {
            // Down time and event time are both 0; only the action and the coordinates matter
            // here.
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
            // The reference check is true only for the fifth event, the tap's UP. So the drag must
            // never count as a click, and the tap must count exactly once.
            assertEquals(e == dragThenTap[4] ? 1 : 0, clicks[0]);
        }
    }

    @Test
    public void secondPreviewOnATagTakesItsFramesOver() throws Exception {
        CameraDecodePreview first = new CameraDecodePreview(RuntimeEnvironment.getApplication());
        CameraDecodePreview second = new CameraDecodePreview(RuntimeEnvironment.getApplication());
        for (CameraDecodePreview preview : Arrays.asList(first, second)) {
            SurfaceTexture texture = new SurfaceTexture(0);
            preview.setSurfaceTexture(texture);
            preview.onSurfaceTextureAvailable(texture, 320, 240);
        }
        // Both previews start decoding the same tag "peer"; the later call is the one expected to
        // receive the frames.
        media.TK_decode_startDecodeVideo(first, "peer", "video/avc", true);
        media.TK_decode_startDecodeVideo(second, "peer", "video/avc", true);
        // A single 176x144 access unit with a key interval of 1, so it is a key frame on its own.
        List<byte[]> stream = MediaTestSupport.stream(176, 144, 1, 1);
        waitFor(() -> {
            // The same key frame is resent on every poll, about every 20 ms for up to 20 s. This
            // covers frames that arrive before the second decoder is ready.
            media.TK_decode_onReceiveVideoData("peer", stream.get(0), 0, 1, true);
            return (int) ReflectionHelpers.getField(second, "resolutionWidth") == 176;
        });
        // The first preview never gets a frame, so its width stays at the initial 0.
        assertEquals(0, (int) ReflectionHelpers.getField(first, "resolutionWidth"));
        media.TK_decode_stopDecodeVideo("peer");
    }

    @Test
    public void remoteVideoDecodeSnapshotAndRecording() throws Exception {
        media.TK_registerListener(listener);
        CameraDecodePreview preview = new CameraDecodePreview(RuntimeEnvironment.getApplication());
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.onSurfaceTextureAvailable(texture, 320, 240);
        // nothing decoded yet: the snapshot fails instead of throwing
        File jpg = new File(dir.getRoot(), "remote.jpg");
        // Nothing has been decoded yet: the callback must report false, and no file is expected.
        media.TK_video_snapShot("peer", jpg.getPath());
        assertEquals(false, events("snapshot").get(0)[1]);

        // 30 access units with a key frame at frames 0, 10 and 20.
        List<byte[]> stream = MediaTestSupport.stream(176, 144, 30, 10);
        for (int i = 0; i < 10; i++) {
            // Timestamps are 33 ms apart and frame numbers start at 1. The key flag i % 10 == 0
            // marks the same frames the encoder made key frames.
            media.TK_decode_onReceiveVideoData("peer", stream.get(i), i * 33L, i + 1, i % 10 == 0);
            Thread.sleep(30);
        }
        waitFor(() -> events("decoded").size() >= 10);
        assertEquals("peer", events("decoded").get(0)[1]);
        assertEquals("176x144", events("decoded").get(0)[2]);

        media.TK_video_snapShot("peer", jpg.getPath());
        // Index 1 because the failed snapshot above is row 0.
        assertEquals(true, events("snapshot").get(1)[1]);
        assertTrue(jpg.length() > 0);

        File mp4 = new File(dir.getRoot(), "remote.mp4");
        media.TK_video_startRecord("peer", mp4.getPath(), false);
        // Recording must report it started before more frames are sent, so those frames are the
        // ones written.
        waitFor(() -> !events("record").isEmpty());
        assertEquals(true, events("record").get(0)[1]);
        // The first frame fed while recording is frame 10, a key frame, so the file starts with a
        // decodable picture.
        for (int i = 10; i < 30; i++) {
            media.TK_decode_onReceiveVideoData("peer", stream.get(i), i * 33L, i + 1, i % 10 == 0);
            Thread.sleep(30);
        }
        waitFor(() -> events("decoded").size() >= 30);
        // Recording is stopped before decoding, after all 30 frames have been decoded.
        media.TK_video_stopRecord("peer");
        media.TK_decode_stopDecodeVideo("peer");
        media.TK_unRegisterListener(listener);

        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        // Exactly frames 10 to 29 are in the file, none of the 10 decoded before recording began.
        assertEquals(20, demuxer.getVideoTrack().getMeta().getTotalFrames());
    }
}
