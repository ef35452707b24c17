/*
 * Drives a palette view the way a user's finger would, by feeding touch events straight to it, and
 * checks the undo/redo pair its status listener reports after each stroke, undo, redo and clear.
 * Saving to a JPEG must succeed with a non-empty file. While encoding to H.264, the test keeps
 * drawing until the first access unit arrives, then checks for an SPS and an IDR slice. The
 * undo/redo checks after stopEncode rely on both strokes, the one before and the one during
 * encoding, still being there.
 */
package com.tutk.libTUTKMedia;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.tutk.libTUTKMedia.inner.OnEncodeListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tutk.libTUTKMedia.MediaTestSupport.hasNal;
import static com.tutk.libTUTKMedia.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Palette drawing: a stroke, undo / redo, clear, save, and the drawing encoded to H.264 */
@RunWith(RobolectricTestRunner.class)
public class PaletteEncodeViewTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Last pair the palette reported, as {hasUndo, hasRedo}; it is null until the first report.
     */
    private boolean[] status;

    private static void touch(PaletteEncodeView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Calls onTouchEvent directly instead of dispatching, with the same time for down and
        // event and meta state 0, so no parent touch handling is involved.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawUndoRedoClearSaveAndEncode() throws Exception {
        PaletteEncodeView view = new PaletteEncodeView(RuntimeEnvironment.getApplication());
        // The view gets a 200x150 size here because nothing attaches it to a window; the encode
        // below uses the same size.
        view.layout(0, 0, 200, 150);
        view.setOnPaletteStatusChanged((hasUndo, hasRedo) -> status = new boolean[]{hasUndo, hasRedo});

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 80, 60);
        touch(view, MotionEvent.ACTION_MOVE, 150, 120);
        touch(view, MotionEvent.ACTION_UP, 150, 120);
        // One finished stroke: undo becomes possible, and there is nothing to redo.
        assertArrayEquals(new boolean[]{true, false}, status);
        view.undo();
        assertArrayEquals(new boolean[]{false, true}, status);
        view.redo();
        assertArrayEquals(new boolean[]{true, false}, status);

        File jpg = new File(dir.getRoot(), "palette.jpg");
        assertTrue(view.saveBitmap(jpg.getPath()));
        assertTrue(jpg.length() > 0);

        // A copy-on-write list, because the encode callback adds to it while the test thread
        // checks isEmpty.
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        view.startEncode(true, 200, 150, new OnEncodeListener() {
            @Override
            public void onVideoEncodeCallback(byte[] buffer, int width, int height, boolean key, long ts) {
                encoded.add(buffer.clone());
            }

            @Override
            public void onVideoEncodeUnSupport() {
            }
        });
        // the user keeps drawing while the drawing is encoded
        touch(view, MotionEvent.ACTION_DOWN, 10, 140);
        // Up to 200 moves, 100 ms apart, so drawing stops after about 20 s or as soon as a frame
        // is encoded. x cycles over 10..159 and y over 140..41, which keeps the points inside the
        // 200x150 view.
        for (int i = 0; i < 200 && encoded.isEmpty(); i++) {
            touch(view, MotionEvent.ACTION_MOVE, 10 + i % 150, 140 - i % 100);
            Thread.sleep(100);
        }
        touch(view, MotionEvent.ACTION_UP, 10, 140);
        waitFor(() -> !encoded.isEmpty());
        view.stopEncode();
        // NAL type 7 is an SPS and type 5 an IDR slice, so the first access unit must be decodable
        // on its own.
        assertTrue(hasNal(encoded.get(0), 7) && hasNal(encoded.get(0), 5));
        // stopEncode released the buffer: undo / redo make it again
        view.undo();
        // Two strokes now exist, the first one and the one drawn during encoding. Undoing one
        // leaves one to undo and one to redo, so both flags are true.
        assertArrayEquals(new boolean[]{true, true}, status);
        view.redo();
        assertArrayEquals(new boolean[]{true, false}, status);

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 80, 60);
        touch(view, MotionEvent.ACTION_UP, 80, 60);
        view.clear();
        // clear drops both stacks, so neither undo nor redo is left.
        assertArrayEquals(new boolean[]{false, false}, status);
    }
}
