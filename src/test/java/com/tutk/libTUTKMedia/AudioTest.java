/*
 * Drives the TUTKMedia instance through its public audio calls under Robolectric. A scripted
 * microphone from MediaTestSupport feeds capture, and ShadowAudioTrack listeners collect what is
 * played. Expected bytes are rebuilt with MediaTestSupport.ulaw, so output is checked sample by
 * sample, not only by size. Some tests read library state through static fields and through
 * reflection by field name, so renaming those fields breaks them. tearDown stops capture and all
 * decoding and removes the listener, so each test starts without the previous test's sessions.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.media.AudioManager;

import com.tutk.libTUTKMedia.inner.ITUTKMedia;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.libTUTKMedia.inner.SimpleMediaListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tutk.libTUTKMedia.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library's audio calls as a call screen uses them: capture, decode + mix + play, echo control. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final ITUTKMedia media = TUTKMedia.TK_getInstance();
    private final List<byte[]> encoded = new CopyOnWriteArrayList<>();
    private final OnMediaListener listener = new SimpleMediaListener() {
        @Override
        public void onAudioEncodeCallback(byte[] buffer, int size, long ts) {
            encoded.add(Arrays.copyOf(buffer, size));
        }
    };

    @After
    public void tearDown() {
        media.TK_audio_stopCapture();
        media.TK_decode_stopDecodeAllAudio();
        media.TK_unRegisterListener(listener);
    }

    @Test
    public void captureEncodesMicrophonePcmToG711() throws Exception {
        ShadowAudioRecord.setSource(new MediaTestSupport.Mic());
        media.TK_registerListener(listener);
        media.TK_audio_startCapture(8000, 16, 137, 800);
        waitFor(() -> encoded.size() >= 3);

        // n keeps counting across frames, so byte j of frame k is compared with microphone sample
        // 400 * k + j.
        int n = 0;
        for (byte[] frame : encoded.subList(0, 3)) {
            assertEquals(400, frame.length);
            for (byte u : frame) {
                short pcm = MediaTestSupport.Mic.sample(n++);
                // The tolerance grows with the sample: for pcm 1600 the decoded byte may be off by
                // 1600 / 16 + 16 = 116, and for pcm 0 by 16.
                assertTrue(Math.abs(MediaTestSupport.ulaw(u) - pcm) <= Math.abs(pcm) / 16 + 16);
            }
        }
    }

    @Test
    public void decodeMixPlaysPcmWithVolumeAndSpeakerphone() throws Exception {
        ByteArrayOutputStream played = played();
        byte[] g711 = voice();
        media.TK_decode_startDecodeAudio("peer", 8000, 16, 137);
        for (int i = 0; i < 5; i++) {
            media.TK_decode_onReceiveAndPlayAudio("peer", g711, g711.length, 1000 + i * 20);
        }
        // Five 160-byte G.711 frames decode to five 320-byte blocks of 16-bit PCM; only the first
        // block is compared.
        waitFor(() -> played.size() >= 5 * 320);

        byte[] expected = new byte[320];
        // Each µ-law byte becomes one 16-bit sample, written low byte first.
        for (int i = 0; i < g711.length; i++) {
            int pcm = MediaTestSupport.ulaw(g711[i]);
            expected[2 * i] = (byte) pcm;
            expected[2 * i + 1] = (byte) (pcm >> 8);
        }
        synchronized (played) {
            assertArrayEquals(expected, Arrays.copyOf(played.toByteArray(), 320));
        }
        // Play volume is accepted from 0 to 10; 11 must be refused.
        assertTrue(media.TK_audio_setPlayVolume(0));
        assertTrue(media.TK_audio_setPlayVolume(10));
        assertFalse(media.TK_audio_setPlayVolume(11));

        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Turning the speakerphone off must also switch the audio mode to in-call, and turning it
        // on must switch it back to normal.
        media.TK_audio_setSpeakerphoneOn(false);
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        media.TK_audio_setSpeakerphoneOn(true);
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void eightBitAudioOfTwoPeersIsMixedAsUnsignedSamples() throws Exception {
        ByteArrayOutputStream played = played();
        byte[] a = voice(), b = new byte[160];
        // A second 160-byte frame that differs from voice(), so the mix differs from either input.
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * 11);
        }
        // both frames are decoded while the mixer still waits (500 ms) for a capture session
        media.TK_decode_startDecodeAudio("a", 8000, 8, 137);
        media.TK_decode_startDecodeAudio("b", 8000, 8, 137);
        media.TK_decode_onReceiveAndPlayAudio("a", a, a.length, 1000);
        media.TK_decode_onReceiveAndPlayAudio("b", b, b.length, 1000);
        waitFor(() -> played.size() >= 320);

        byte[] expected = new byte[320];
        for (int i = 0; i < expected.length; i++) {
            // each decoded 16-bit byte is taken as one unsigned 8-bit sample
            int pa = MediaTestSupport.ulaw(a[i / 2]) >> (8 * (i % 2)) & 0xff;
            int pb = MediaTestSupport.ulaw(b[i / 2]) >> (8 * (i % 2)) & 0xff;
            // Both samples are centred on 128, averaged and shifted back; with truncating
            // division, pa 200 and pb 100 give (72 - 28) / 2 + 128 = 150.
            expected[i] = (byte) ((pa - 128 + pb - 128) / 2 + 128);
        }
        synchronized (played) {
            assertArrayEquals(expected, Arrays.copyOf(played.toByteArray(), 320));
        }
    }

    @Test
    public void echoControlRunsWhileCaptureAndDecodeRun() throws Exception {
        ShadowAudioRecord.setSource(new MediaTestSupport.Mic());
        media.TK_registerListener(listener);
        media.TK_decode_startDecodeAudio("peer", 8000, 16, 137);
        media.TK_audio_startCapture(8000, 16, 137, 800);
        // the peer's voice arrives while the microphone runs
        for (int i = 0; i < 20 && encoded.size() < 10; i++) {
            // Each round sends a fresh 160-byte frame and then sleeps 50 ms, for at most 20 rounds
            // or until 10 frames are encoded.
            media.TK_decode_onReceiveAndPlayAudio("peer", voice(), 160, i * 50);
            Thread.sleep(50);
        }
        waitFor(() -> encoded.size() >= 10);
        // With capture and decoding both running, echo control must be requested and its AECM
        // instance must exist.
        assertTrue(TUTKMedia.sIsRequestAEC);
        assertNotNull(TUTKMedia.sAECM);

        // Stopping decoding clears only the request; the AECM instance lasts until capture stops
        // too, so these asserts must keep this order.
        media.TK_decode_stopDecodeAllAudio();
        assertFalse(TUTKMedia.sIsRequestAEC);
        media.TK_audio_stopCapture();
        assertNull(TUTKMedia.sAECM);
    }

    @Test
    public void decoderWhoseCodecFailsToOpenQueuesNoFrames() throws Exception {
        // an audio id the codec library does not know
        media.TK_decode_startDecodeAudio("peer", 8000, 16, 0);
        // Joining the decode thread, for up to 20 s, lets the failed codec open finish before any
        // frame is sent.
        AudioDecoder decoder = ((List<AudioDecoder>) ReflectionHelpers.getField(media, "mDecodeAudios")).get(0);
        ((Thread) ReflectionHelpers.getField(decoder, "decodeThread")).join(20000);
        for (int i = 0; i < 5; i++) {
            media.TK_decode_onReceiveAndPlayAudio("peer", voice(), 160, i * 20);
        }
        // With the codec not open, none of the five frames may stay in the queue.
        assertTrue(((List<?>) ReflectionHelpers.getField(decoder, "audioQueue")).isEmpty());
    }

    /** What the AudioTrack plays from now on. */
    private static ByteArrayOutputStream played() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener is called on the playback path while the test reads, so both sides lock
        // played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        return played;
    }

    /** 20 ms of the peer's G.711 voice. */
    private static byte[] voice() {
        byte[] g711 = new byte[160];
        for (int i = 0; i < g711.length; i++) {
            // Each of the 160 bytes is i * 37 cut to 8 bits, so the frame holds many different
            // codes.
            g711[i] = (byte) (i * 37);
        }
        return g711;
    }
}
