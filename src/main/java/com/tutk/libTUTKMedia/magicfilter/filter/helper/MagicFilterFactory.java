package com.tutk.libTUTKMedia.magicfilter.filter.helper;

import com.tutk.libTUTKMedia.magicfilter.filter.base.gpuimage.GPUImageFilter;

/**
 * Builds the filter for a type. Every type gets a filter (the renderer uses the result unchecked);
 * NONE is the plain pass-through.
 */
public class MagicFilterFactory {

    public static GPUImageFilter initFilters(MagicFilterType type) {
        switch (type) {
            case NONE:
            // Unknown types fall back to the pass-through, so the result is never null.
            default:
                return new GPUImageFilter();
        }
    }
}
