/*
 * Reads two screen facts from a context's resources for ColumnGridLayoutManager: a tablet check on
 * the smallest width, and the display width in pixels.
 */
package com.BravoTix.TikTok;

import android.content.Context;

/**
 * What ColumnGridLayoutManager asks of the screen.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    // A tablet's smallest width is 600dp or more, whichever way it is held
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        // widthPixels is the width in the current orientation, so it changes when the device is
        // turned.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
