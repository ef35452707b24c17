package com.tutk.libTUTKMedia.magicfilter.filter.helper;

/**
 * Filter kinds the camera renderer can apply; only the pass-through is built.
 */
public enum MagicFilterType {
    /**
     * MagicFilterFactory maps this to the plain pass-through GPUImageFilter.
     */
    NONE
}
