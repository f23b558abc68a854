/*
 * Makes a ViewPager that neither handles nor intercepts touches within 70 dp of its bottom edge,
 * so touches there are left to its children. It always switches pages without the scroll
 * animation. Any exception raised by the pager's own touch handling is swallowed and reported as
 * not handled.
 */
package io.github.tellerel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import io.github.tellerel.Utils;

public class PreviewViewPager extends ViewPager {

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final int bottomDisabledHeight = Utils.dp2px(70f);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The check is made for each event, not each gesture, so a swipe that starts higher up
            // loses its later events once the finger enters the bottom strip.
            if (event.getY() > (getHeight() - bottomDisabledHeight)) {
                return false;
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (event.getY() > (getHeight() - bottomDisabledHeight)) {
                return false;
            }
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 禁用页面切换过程动画效果
     *
     * @param item         要显示的页面索引
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
