/*
 * Draws a seek bar: a 2 dp line, white up to the progress point and grey after it, with a
 * gradient-filled circle handle whose diameter is the view height. setProgress keeps progress
 * between 0 and 1 and redraws. Dragging maps the touch X to that range and passes the value to the
 * optional OnProgressListener.
 */
package io.github.tellerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.github.tellerel.Utils;

public class ProgressBar extends View {

    private final float lineHeight = Utils.dp2px(2f);
    private OnProgressListener onProgressListener;
    private Paint linePaint;
    private Paint circlePaint;
    private float progress = 0;

    public ProgressBar(Context context) {
        super(context);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setProgress(float progress) {
        // Clamps input, so 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0, Math.min(progress, 1));
        invalidate();
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float progressWidth = width * progress;
        // 绘制进度条
        linePaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawRect(0, height / 2f - lineHeight / 2f, progressWidth, height / 2f + lineHeight / 2f, linePaint);
        // 绘制背景
        linePaint.setColor(Color.parseColor("#848484"));
        canvas.drawRect(progressWidth, height / 2f - lineHeight / 2f, width, height / 2f + lineHeight / 2f, linePaint);

        // 绘制进度控制点
        float circleCenterX = Math.min(Math.max(progressWidth, height / 2f), width - height / 2f);
        float circleCenterY = height / 2f;
        float circleRadius = height / 2f;
        Shader circlePaintShader = new LinearGradient(0, circleCenterY - circleRadius, 0, circleCenterY + circleRadius,
                new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#999999")}, null, Shader.TileMode.CLAMP);
        circlePaint.setShader(circlePaintShader);
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, circlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Consuming DOWN lets this view receive the gesture's MOVE events; only MOVE changes
        // progress, so a tap without a drag changes nothing.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A touch at x 75 on a 300 px bar gives 0.25, and drags past either end clamp to 0 or
            // 1.
            float progress = Math.min(Math.max(event.getX() / getWidth(), 0), 1);
            setProgress(progress);
            if (onProgressListener != null) {
                // The listener is told only about drag changes, not about values set through
                // setProgress.
                onProgressListener.onProgress(progress);
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnProgressListener {
        void onProgress(float progress);
    }
}
