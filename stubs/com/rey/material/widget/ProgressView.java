// Stands in for the rey5137 "material" library's widget.ProgressView: spins an arc (indeterminate)
// until setProgress is first called, then draws a horizontal determinate bar.
package com.rey.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.rey.material.c.b;

public class ProgressView extends View {
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int strokeWidth;
    private boolean indeterminate = true;
    private float progress;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = b.a(context, 4);
        progressPaint.setColor(b.e(context, Color.BLUE));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(b.d(context, Color.LTGRAY));
    }

    /** Shows the given fraction (0..1) as a determinate bar. */
    public void setProgress(float percent) {
        progress = Math.max(0, Math.min(1, percent));
        indeterminate = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(b.a(getContext(), 48), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        if (indeterminate) {
            float radius = Math.min(right - left, getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - strokeWidth;
            float centerX = (left + right) / 2f;
            rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            progressPaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(rect, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, progressPaint);
            postInvalidateOnAnimation();
        } else {
            rect.set(left, centerY - strokeWidth / 2f, right, centerY + strokeWidth / 2f);
            canvas.drawRect(rect, trackPaint);
            rect.right = left + (right - left) * progress;
            progressPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, progressPaint);
        }
    }
}
