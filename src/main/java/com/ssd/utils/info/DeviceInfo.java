/*
 * Reads screen facts from the context's resources: width in pixels, orientation and whether the
 * device is a tablet.
 */
package com.ssd.utils.info;

import android.content.Context;

public final class DeviceInfo {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        // A tablet is any device whose smallest width is at least 600 dp, in either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * One of the Configuration.ORIENTATION_ values.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
