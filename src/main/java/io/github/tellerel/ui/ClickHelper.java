/*
 * Wraps a view's click listener so that a click coming within 400 ms of the previous one is
 * dropped, keeping the last click time as a view tag under a fixed key.
 */
package io.github.tellerel.ui;

import android.view.View;

public class ClickHelper {
    private final static int LAST_CLICK_TAG = 1123460103;
    private final static long DELAY_LIMIT = 400;

    public static void listen(View view, ClickListener clickListener) {
        view.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            Object currentTag = v.getTag(LAST_CLICK_TAG);
            if (currentTag == null) {
                clickListener.onClick();
            } else {
                if (currentTag instanceof Long) {
                    long delay = now - ((Long) currentTag);
                    if (delay > DELAY_LIMIT) {
                        clickListener.onClick();
                    }
                }
            }
            // The time is stored even when the click was dropped, so tapping steadily every 300 ms
            // passes only the first tap.
            v.setTag(LAST_CLICK_TAG, now);
        });
    }

    public interface ClickListener {
        void onClick();
    }
}
