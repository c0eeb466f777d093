/*
 * Colour picker stand-in: a small working replacement of the colour picker library, written from
 * its callers (ColorPickerFragment). It holds an HSV colour (opaque black at the start), calls its
 * observers on every change, and a touch on its hue disc picks hue (angle) and saturation (distance
 * from the centre) while the value stays.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A hue disc: the angle is the hue, the distance from the centre the saturation.
 */
public class ColorPickerView extends View {

    /**
     * Told about every colour change, from setColor and from touches.
     */
    public interface ColorObserver {
        void updateColor(ObservableColor observableColor);
    }

    /**
     * The picked colour as hue (0..360), saturation (0..1) and value (0..1).
     */
    public static class ObservableColor {
        private final float[] hsv;

        ObservableColor(float[] hsv) {
            this.hsv = hsv.clone();
        }

        public float getHue() {
            return hsv[0];
        }

        public float getSat() {
            return hsv[1];
        }

        public float getValue() {
            return hsv[2];
        }
    }

    private final float[] hsv = new float[]{0f, 0f, 0f};
    private final List<ColorObserver> observers = new CopyOnWriteArrayList<>();
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
    }

    /**
     * This picker has no preview, alpha slider or hex field: nothing to show or hide.
     */
    public void showPreview(boolean show) {
    }

    public void showAlpha(boolean show) {
    }

    public void showHex(boolean show) {
    }

    /**
     * @return the colour as an opaque ARGB int
     */
    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Takes the colour (alpha dropped) and tells the observers, even when it did not change.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        colorChanged();
    }

    public void addColorObserver(ColorObserver observer) {
        observers.add(observer);
    }

    private void colorChanged() {
        invalidate();
        ObservableColor observableColor = new ObservableColor(hsv);
        for (ColorObserver observer : observers) {
            observer.updateColor(observableColor);
        }
    }

    private float radius() {
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - markerPaint.getStrokeWidth() * 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        discPaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
        shadePaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(),
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        canvas.drawCircle(cx, cy, radius, discPaint);
        canvas.drawCircle(cx, cy, radius, shadePaint);
        // A low value darkens the disc.
        valuePaint.setColor(Color.argb((int) ((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, valuePaint);

        double angle = Math.toRadians(hsv[0]);
        float markerX = cx + (float) Math.cos(angle) * hsv[1] * radius;
        float markerY = cy + (float) Math.sin(angle) * hsv[1] * radius;
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(markerX, markerY, markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            hsv[0] = hue < 0 ? hue + 360f : hue;
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
            colorChanged();
        }
        return true;
    }
}
