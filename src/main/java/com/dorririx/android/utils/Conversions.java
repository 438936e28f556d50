package com.dorririx.android.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions against a context's display metrics.
 */
public class Conversions {

    /**
     * Density independent pixels to pixels, for example 16dp is 32px at density 2.
     */
    public static float dpToPx(Context context, float dp) {
        // The result depends on the given context's screen density, so the same dp gives different
        // pixels on different displays.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
