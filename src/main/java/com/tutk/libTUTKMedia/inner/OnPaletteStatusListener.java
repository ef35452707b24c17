/*
 * Callback reporting whether undo and redo steps are currently available.
 */
package com.tutk.libTUTKMedia.inner;

public interface OnPaletteStatusListener {

    void onUndoRedoStatusChanged(boolean hasUndo, boolean hasRedo);
}
