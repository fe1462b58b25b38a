/*
 * Draws a rounded track, its filled part up to the progress point, and a rounded bubble whose
 * arrow points at that point and shows the rounded percentage. setProgress clamps the value and
 * redraws, and onDraw derives every position from the view width, padding and density.
 */
package com.ixrivex.space.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with a bubble above the filled end that shows the percentage.
 */
public class BubbleProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final float density;
    private float progress;

    public BubbleProgressView(Context context) {
        this(context, null);
    }

    public BubbleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setColor(0xFF3F7FFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param progress 0..1; values outside are clamped.
     */
    public void setProgress(float progress) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0, so the bubble never leaves the track.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bubble takes 22 dp, the arrow 5 dp, the gap 4 dp and the bar 6 dp, 37 dp in all. The
        // wanted height is 44 dp plus vertical padding, which the parent's spec may override.
        int wanted = (int) (44 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bubbleW = 40 * density, bubbleH = 22 * density, arrow = 5 * density, bar = 6 * density;
        // The track is inset by half a bubble on each side, so at progress 0 or 1 the bubble's
        // edge still lies inside the padding.
        float left = getPaddingLeft() + bubbleW / 2, right = getWidth() - getPaddingRight() - bubbleW / 2;
        // A view narrower than one bubble plus padding has no track length, so nothing is drawn.
        if (right <= left) {
            return;
        }
        float top = getPaddingTop();
        float barTop = top + bubbleH + arrow + 4 * density;
        // For example, with width 300 px, density 1 and no padding, left is 20 and right is 280,
        // so progress 0.5 gives x = 150.
        float x = left + (right - left) * progress;

        // Track and filled part
        rect.set(left, barTop, right, barTop + bar);
        canvas.drawRoundRect(rect, bar / 2, bar / 2, trackPaint);
        // At progress 0 this rect has zero width, so only the grey track shows.
        rect.set(left, barTop, x, barTop + bar);
        canvas.drawRoundRect(rect, bar / 2, bar / 2, progressPaint);

        // Bubble with a small arrow pointing at the end of the filled part
        rect.set(x - bubbleW / 2, top, x + bubbleW / 2, top + bubbleH);
        canvas.drawRoundRect(rect, 4 * density, 4 * density, progressPaint);
        path.reset();
        path.moveTo(x - arrow, top + bubbleH);
        path.lineTo(x + arrow, top + bubbleH);
        path.lineTo(x, top + bubbleH + arrow);
        path.close();
        canvas.drawPath(path, progressPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Adding half the height between ascent and descent centres the glyphs vertically in the
        // bubble.
        float baseline = top + bubbleH / 2 - (fm.ascent + fm.descent) / 2;
        // Math.round turns 0.555 into 56, shown as "56%".
        canvas.drawText(Math.round(progress * 100) + "%", x, baseline, textPaint);
    }
}
