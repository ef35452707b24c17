/*
 * Mirrors TextureView's SurfaceTextureListener callbacks, but each callback receives the
 * TextureView subtype itself instead of its SurfaceTexture.
 */
package com.tutk.libTUTKMedia.inner;

import android.view.TextureView;

public interface OnPreviewTextureListener<T extends TextureView> {

    void onSurfaceTextureAvailable(T textureView, int width, int height);

    boolean onSurfaceTextureDestroyed(T textureView);

    void onSurfaceTextureSizeChanged(T textureView, int width, int height);

    void onSurfaceTextureUpdated(T textureView);
}
