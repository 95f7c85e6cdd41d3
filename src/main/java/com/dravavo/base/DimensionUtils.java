/*
 * Converts dp sizes to pixels for the current screen density.
 */
package com.dravavo.base;

import android.content.Context;

/**
 * Converts dp to pixels.
 */
public class DimensionUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5,
        // which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
