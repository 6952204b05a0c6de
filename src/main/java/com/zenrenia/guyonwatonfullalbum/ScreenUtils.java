/*
 * Static helpers that read two screen-dependent resources, so resource qualifiers rather than code
 * decide the values; the private constructor keeps the class from being instantiated.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return  True on a screen whose smallest width is 600dp or more.
     */
    public static boolean hasWideScreen(Context context) {
        return context.getResources().getBoolean(R.bool.wide_screen);
    }

    /**
     * @return  The preferred width of a grid, in pixels.
     */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
