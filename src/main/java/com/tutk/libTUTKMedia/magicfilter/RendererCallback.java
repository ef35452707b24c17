/*
 * Callback that receives frame pixel bytes with their width and height.
 */
package com.tutk.libTUTKMedia.magicfilter;

public interface RendererCallback {

    void onARGBBytes(byte[] data, int width, int height);
}
