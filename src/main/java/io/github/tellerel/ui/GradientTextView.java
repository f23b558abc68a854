/*
 * Draws the view's text twice at the same spot: first a 1-pixel black anti-aliased outline, then
 * the fill with a vertical white-to-grey gradient. super.onDraw is never called, so these two
 * single-line drawText calls are the only text rendering. The outline paint copies text size and
 * typeface only once, in init, so later setTextSize or setTypeface calls reach the fill but not
 * the outline.
 */
package io.github.tellerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GradientTextView extends AppCompatTextView {

    private Paint strokePaint;

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setTextSize(getTextSize());
        strokePaint.setTypeface(getTypeface());
        strokePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // 文本层使用颜色渐变
        paint.setShader(new LinearGradient(0, 0, 0, paint.getFontMetrics().bottom - paint.getFontMetrics().top,
                new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#999999")}, new float[]{0, 1}, Shader.TileMode.CLAMP));
        int count = canvas.save();
        // 获取文本内容
        String content = getText().toString();
        // 获取文本内容的宽度
        float textWidth = paint.measureText(content);
        // 绘制文字描边的起始 X 坐标
        float startX = (getWidth() - textWidth) / 2;
        // 绘制文字基线的 Y 坐标
        float startY = getBaseline();
        canvas.drawText(content, startX, startY, strokePaint);
        canvas.restoreToCount(count);
        // The fill is drawn last so it sits over the outline.
        canvas.drawText(content, startX, startY, paint);
    }
}
