package io.github.tellerel;

import android.content.res.Resources;

public class Utils {
    /**
     * Needs no Context, so views can call it in field initialisers.
     */
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
