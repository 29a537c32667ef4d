/*
 * Transparent overlay that records freehand strokes and tapped-in text labels in its own pixel
 * coordinates, draws them over whatever lies beneath, and can replay them onto a bitmap of any
 * size. mode decides how touches are handled. NONE lets touches pass through, DRAW keeps
 * collecting strokes until the mode changes, and TEXT places one pending label on the next
 * finger-up and then returns to NONE. Callers set the label with prepareText, switch modes with
 * setMode, export with drawOnBitmap and reset everything with clear.
 */
package com.raldetra.print.ui.feature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ImageEditOverlayView extends View {
    public enum Mode {
        NONE,
        DRAW,
        TEXT
    }

    private static final float BRUSH_WIDTH_DP = 4f;
    private static final float TEXT_SIZE_DP = 22f;
    private static final int BRUSH_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.WHITE;

    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<StrokeItem> strokes = new ArrayList<>();
    private final List<TextItem> texts = new ArrayList<>();

    private Mode mode = Mode.NONE;
    /**
     * The path being extended by the current drag. It is null between gestures, so stray MOVE
     * events are ignored.
     */
    private Path currentPath;
    /**
     * Text waiting for a tap. It is cleared once placed.
     */
    private String pendingText;

    public ImageEditOverlayView(Context context) {
        super(context);
        init();
    }

    public ImageEditOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
        brushPaint.setColor(BRUSH_COLOR);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        // dp multiplies by display density, so at density 3 the brush is 12 px wide and the text
        // is 66 px.
        brushPaint.setStrokeWidth(dp(BRUSH_WIDTH_DP));

        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(dp(TEXT_SIZE_DP));
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(dp(2f), 0f, dp(1f), 0xB0000000);
    }

    public void setMode(Mode mode) {
        // null is treated as NONE, so onTouchEvent always sees a defined mode.
        this.mode = mode == null ? Mode.NONE : mode;
    }

    public void prepareText(String text) {
        pendingText = text;
        mode = Mode.TEXT;
    }

    public void clear() {
        strokes.clear();
        texts.clear();
        currentPath = null;
        pendingText = null;
        mode = Mode.NONE;
        invalidate();
    }

    // 导出时把涂层按预览到原图的缩放比例重新画到 Bitmap 上
    public void drawOnBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        // The scale maps view pixels to bitmap pixels: a 1000x750 view over a 4000x3000 bitmap
        // gives 4 on both axes. Math.max stops a view that has not been laid out yet from dividing
        // by zero.
        float scaleX = bitmap.getWidth() / Math.max(1f, (float) getWidth());
        float scaleY = bitmap.getHeight() / Math.max(1f, (float) getHeight());

        Paint scaledText = new Paint(textPaint);
        scaledText.setTextSize(textPaint.getTextSize() * Math.min(scaleX, scaleY));
        scaledText.setShadowLayer(dp(2f) * Math.min(scaleX, scaleY), 0f, dp(1f) * scaleY, 0xB0000000);

        canvas.save();
        // Strokes are drawn under a canvas scale, so every path point is mapped without copying
        // the paths.
        canvas.scale(scaleX, scaleY);
        // The canvas scale scales the stroke width along with the paths, so the brush keeps its
        // view width.
        for (StrokeItem stroke : strokes) {
            canvas.drawPath(stroke.path, brushPaint);
        }
        // Text is drawn after restore with only its anchor point scaled, so glyphs keep their
        // aspect ratio when scaleX and scaleY differ.
        canvas.restore();

        for (TextItem item : texts) {
            canvas.drawText(item.text, item.x * scaleX, item.y * scaleY, scaledText);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StrokeItem stroke : strokes) {
            canvas.drawPath(stroke.path, brushPaint);
        }
        for (TextItem text : texts) {
            canvas.drawText(text.text, text.x, text.y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.NONE) {
            // Returning false lets the touch reach views underneath while no tool is active.
            return false;
        }
        if (mode == Mode.TEXT) {
            return handleTextTouch(event);
        }
        return handleDrawTouch(event);
    }

    private boolean handleTextTouch(MotionEvent event) {
        // Every event returns true so that DOWN is consumed and the later UP arrives. Blank
        // pending text adds nothing and leaves the view in TEXT mode.
        if (event.getAction() == MotionEvent.ACTION_UP
                && pendingText != null
                && !pendingText.trim().isEmpty()) {
            // The tap point becomes the left end of the text baseline, because drawText positions
            // text by its baseline.
            texts.add(new TextItem(pendingText.trim(), event.getX(), event.getY()));
            pendingText = null;
            mode = Mode.NONE;
            invalidate();
        }
        return true;
    }

    private boolean handleDrawTouch(MotionEvent event) {
        // Stops a scrolling parent from taking over the drag. It is released again on UP or
        // CANCEL.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        float y = event.getY();
        // getAction is not masked, so secondary-pointer events fall to default and only the first
        // pointer draws.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // The stroke is stored at DOWN so it shows while being drawn. Later MOVE events
                // extend the same Path object.
                strokes.add(new StrokeItem(currentPath));
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static final class StrokeItem {
        final Path path;

        StrokeItem(Path path) {
            this.path = path;
        }
    }

    private static final class TextItem {
        final String text;
        final float x;
        final float y;

        TextItem(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }
}
