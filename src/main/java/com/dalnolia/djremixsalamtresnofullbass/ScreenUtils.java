/*
 * Answers two screen questions from a Context's resources: is the smallest width at least 600dp,
 * and how wide is the display in pixels.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.content.Context;

/**
 * What ColumnGridLayoutManager asks of the screen.
 */
final class ScreenUtils {
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
