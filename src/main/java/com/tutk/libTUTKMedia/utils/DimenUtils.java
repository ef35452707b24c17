/*
 * Converts dp and sp values to pixels with the system display metrics; the Int variants truncate,
 * so 3dp at density 1.5 gives 4.5, then 4.
 */
package com.tutk.libTUTKMedia.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtils {

    private final static Resources RESOURCES = Resources.getSystem();

    public static float dp2px(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,RESOURCES.getDisplayMetrics());
    }
    public static int dp2pxInt(float dp){
        return (int) dp2px(dp);
    }

    public static float sp2px(float sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,RESOURCES.getDisplayMetrics());

    }

    public static int sp2pxInt(float sp){
        return (int) sp2px(sp);
    }
}
