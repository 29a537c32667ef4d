/*
 * Draws a progress ring: a grey full track, a primary arc sized by a percentage, a shorter
 * secondary arc and the percentage text in the centre. The percentage and both colours come from
 * an optional string tag, read again on every draw.
 */
package com.raldetra.print.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class RecoveryRingView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Used while no tag is set, and restored whenever the tag fails to parse.
     */
    private int percent = 68;
    private int primaryColor = Color.parseColor("#FF168DBA");
    private int secondaryColor = Color.parseColor("#FF8BEAC0");

    public RecoveryRingView(Context context) {
        super(context);
        init();
    }

    public RecoveryRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecoveryRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(dp(10));

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(sp(22));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        readTag();

        float stroke = dp(8);
        float size = Math.min(getWidth(), getHeight());
        // The ring fits the largest centred square inset by 8dp per side; at one pixel per dp, a
        // 200×100 view gives arc bounds (58, 8) to (142, 92).
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        arcBounds.set(left, top, left + size - stroke * 2f, top + size - stroke * 2f);

        ringPaint.setColor(Color.parseColor("#FFEAF1F3"));
        canvas.drawArc(arcBounds, 0f, 360f, false, ringPaint);

        ringPaint.setColor(primaryColor);
        // Starts near the top and sweeps 2.65° per percent, so 100 gives 265° and the default 68
        // about 180°.
        canvas.drawArc(arcBounds, -88f, percent * 2.65f, false, ringPaint);

        ringPaint.setColor(secondaryColor);
        // Sweeps 0.72° per percent but never under 42°, so any percent of 58 or less draws the
        // same 42° arc; 68 gives about 49°.
        canvas.drawArc(arcBounds, 128f, Math.max(42f, percent * 0.72f), false, ringPaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting by half the ascent-plus-descent centres the text vertically.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(percent + "%", getWidth() / 2f, baseline, textPaint);
    }

    // Tag format: "percent[,primaryColor[,secondaryColor]]"
    private void readTag() {
        Object tag = getTag();
        if (!(tag instanceof String)) return;
        String[] parts = ((String) tag).split(",");
        try {
            // A non-numeric percent or an unknown colour throws IllegalArgumentException, which
            // resets percent to 68; a colour parsed before the failure is kept.
            percent = Integer.parseInt(parts[0].trim());
            if (parts.length > 1) primaryColor = Color.parseColor(parts[1].trim());
            if (parts.length > 2) secondaryColor = Color.parseColor(parts[2].trim());
        } catch (IllegalArgumentException ignored) {
            percent = 68;
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
