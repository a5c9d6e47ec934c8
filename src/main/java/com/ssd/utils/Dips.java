/*
 * Converts between density-independent units and pixels by display density, rounding; for example
 * 50 dips at density 2.0 give 100.
 */
package com.ssd.utils;

import android.content.Context;

public final class Dips {
    public static int dipsToIntPixels(float dips, Context context) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static int pixelsToIntDips(float pixels, Context context) {
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }
}
