package com.tutk.libTUTKMedia;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** What the tests play: the microphone, the remote phone's H.264 stream, a device encoder; and waiting. */
final class MediaTestSupport {

    /**
     * Polls every 20 ms for up to 20 seconds; an exception from the condition ends the wait at
     * once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Microphone of a device: a 400 Hz tone, 16-bit little-endian, delivered in real time. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private int n;

        static short sample(int n) {
            return (short) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));
        }

        @Override
        public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
            try {
                // Paces reads like a live 8000 Hz 16-bit mono source, which gives 16 bytes per
                // millisecond; a 3200-byte read sleeps 200 ms.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                return 0;
            }
            // n carries over between reads, so the tone runs on without a phase jump; each sample
            // is written low byte first.
            for (int i = 0; i + 1 < size; i += 2, n++) {
                b[offset + i] = (byte) sample(n);
                b[offset + i + 1] = (byte) (sample(n) >> 8);
            }
            return size;
        }
    }

    /** G.711 mu-law byte to 16-bit linear (ITU-T G.711). */
    static int ulaw(byte b) {
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        // Worked: byte 0xFF gives u = 0 and a result of 0. Byte 0x00 gives u = 0xFF, t = 252 << 7
        // = 32256, and a result of -32124.
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    /** I420 picture of a moving gradient. */
    static byte[] i420(int w, int h, int frame) {
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            yuv[i] = (byte) ((i % w + i / w + frame * 4) & 0xff);
        }
        for (int i = w * h; i < yuv.length; i++) {
            yuv[i] = (byte) 128;
        }
        return yuv;
    }

    /** One H.264 access unit (Annex-B) of an I420 picture, as a device encoder gives it. */
    static byte[] encode(H264Encoder encoder, byte[] i420, int w, int h) {
        Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
        // Plane starts in I420: for 320x240, Y is at 0, U at 76800 and V at 96000.
        int[] offsets = {0, w * h, w * h * 5 / 4};
        for (int p = 0; p < 3; p++) {
            byte[] plane = pic.getPlaneData(p);
            for (int i = 0; i < plane.length; i++) {
                plane[i] = (byte) ((i420[offsets[p] + i] & 0xff) - 128);
            }
        }
        ByteBuffer data = encoder.encodeFrame(pic, ByteBuffer.allocate(w * h * 3)).getData();
        byte[] au = new byte[data.remaining()];
        data.get(au);
        return au;
    }

    /** The remote phone's stream: n access units, a key frame every keyInterval frames. */
    static List<byte[]> stream(int w, int h, int n, int keyInterval) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(keyInterval);
        List<byte[]> aus = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            aus.add(encode(encoder, i420(w, h, i), w, h));
        }
        return aus;
    }

    /** True when the access unit is Annex-B H.264 holding a NAL unit of the given type. */
    static boolean hasNal(byte[] au, int type) {
        for (int i = 0; i + 3 < au.length; i++) {
            // After the start code 00 00 01, the low 5 bits of the next byte are the NAL type: 7
            // is an SPS and 5 an IDR slice.
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == type) {
                return true;
            }
        }
        return false;
    }
}
