package io.github.tellerel;

import android.content.res.Resources;

public class Utils {

    /** Converts dp to whole pixels with the system display density (no Context needed). */
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
