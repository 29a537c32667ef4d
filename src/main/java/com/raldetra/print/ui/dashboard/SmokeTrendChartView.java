/*
 * Draws a fixed seven-day line chart: three grid lines, a smoothed curve through the values with a
 * gradient fill beneath, a marker on the first point, a vertical axis, and weekday labels with
 * ticks along the bottom. All positions are worked out from the view's current size on each draw.
 */
package com.raldetra.print.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class SmokeTrendChartView extends View {
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fractions of the plot height, 0 at the bottom and 1 at the top; labels must match values in
     * length, as both loops use the same x step.
     */
    private final float[] values = new float[]{0.92f, 0.66f, 0.70f, 0.31f, 0.18f, 0.22f, 0.17f};
    private final String[] labels = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    public SmokeTrendChartView(Context context) {
        super(context);
        init();
    }

    public SmokeTrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmokeTrendChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        gridPaint.setColor(Color.parseColor("#16000000"));
        gridPaint.setStrokeWidth(dp(1));
        axisPaint.setColor(Color.parseColor("#24000000"));
        axisPaint.setStrokeWidth(dp(1));
        linePaint.setColor(Color.parseColor("#FF1685AD"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(dp(3));
        dotPaint.setColor(Color.parseColor("#BFE3F6FF"));
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(dp(3));
        labelPaint.setColor(Color.parseColor("#DE111111"));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(16));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = dp(18);
        float right = getWidth() - dp(8);
        float top = dp(14);
        // Leaves 40dp under the plot for ticks and labels.
        float bottom = getHeight() - dp(40);
        float height = bottom - top;
        float width = right - left;
        // Needs at least two values; with seven, each step is a sixth of the width, so the last
        // point lands on right.
        float step = width / (values.length - 1);

        for (int i = 1; i <= 3; i++) {
            // Lines at a quarter, half and three quarters of the plot height.
            float y = top + height * i / 4f;
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        // Smooth curve: control points sit halfway between neighbouring x positions
        Path line = new Path();
        PointF previous = null;
        for (int i = 0; i < values.length; i++) {
            float x = left + i * step;
            // Higher values sit higher: 0.92 lands 8% of the height below top.
            float y = top + height * (1f - values[i]);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                float controlX = (previous.x + x) / 2f;
                // Both control points share one x, the first at the previous y and the second at
                // this y, so the curve is flat as it leaves and reaches each point.
                line.cubicTo(controlX, previous.y, controlX, y, x, y);
            }
            previous = new PointF(x, y);
        }

        // The fill copies the curve, then closes along the bottom from right back to left; its
        // gradient fades from translucent blue at top to transparent at bottom.
        Path fill = new Path(line);
        fill.lineTo(right, bottom);
        fill.lineTo(left, bottom);
        fill.close();
        fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                Color.parseColor("#661E9BD0"), Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP));
        canvas.drawPath(fill, fillPaint);
        // Drawn after the fill so the curve sits on top of it.
        canvas.drawPath(line, linePaint);

        float firstY = top + height * (1f - values[0]);
        canvas.drawCircle(left, firstY, dp(4), dotPaint);
        // The vertical axis starts 3dp under the first point and runs down to the bottom edge.
        canvas.drawLine(left, firstY + dp(3), left, bottom, axisPaint);
        for (int i = 0; i < labels.length; i++) {
            float x = left + i * step;
            canvas.drawLine(x, bottom, x, bottom + dp(7), axisPaint);
            // Each label is centred on its point's x, with its baseline 10dp above the view's
            // bottom.
            canvas.drawText(labels[i], x, getHeight() - dp(10), labelPaint);
        }
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
