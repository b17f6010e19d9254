/*
 * Custom view drawn over the bench activity that reads the activity's calibration state
 * (calibrating, reverseMode, touchPoints, calibrationTargets, unitCorners) and the shared
 * CalibrationState.matrix on every frame. All points are kept in normalized 0..1 coordinates and
 * scaled by the view's size only when drawn. While calibrating, it draws the collected touches and
 * either the target markers or a miniature of the back panel, along with a progress line. Once
 * calibration ends, it shows the largest mapping error instead. In reverse mode, its own
 * down-touches are normalized and handed to the activity's recordTouch.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.drabero.fanyun.PadBenchActivity;

import kotlin.Pair;

import util.HashUtils;

public final class CalibrationView extends View {
    /**
     * Paints are built once in the constructor, so onDraw doesn't create them on every frame.
     */
    public final Paint boxPaint;
    public final Paint gridPaint;
    public final Paint infoPaint;
    public final Paint labelPaint;
    public final Paint markerFillPaint;
    public final Paint markerStrokePaint;
    public final PadBenchActivity activity;

    public CalibrationView(PadBenchActivity padBenchActivity, Context context) {
        super(context);
        this.activity = padBenchActivity;
        Paint createPaint = HashUtils.createPaint(1, -36797);
        createPaint.setStyle(Paint.Style.STROKE);
        createPaint.setStrokeWidth(4.0f);
        this.markerStrokePaint = createPaint;
        Paint createPaint2 = HashUtils.createPaint(1, 872378435);
        createPaint2.setStyle(Paint.Style.FILL);
        this.markerFillPaint = createPaint2;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint paint = new Paint(1);
        paint.setColor(-10044566);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
        this.gridPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(-13184);
        paint2.setTextSize(44.0f);
        paint2.setTextAlign(Paint.Align.CENTER);
        this.labelPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setColor(-6381914);
        paint3.setTextSize(34.0f);
        this.infoPaint = paint3;
        Paint paint4 = new Paint(1);
        paint4.setColor(-9803150);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(3.0f);
        this.boxPaint = paint4;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float baseline;
        String str;
        // With calibration off and no touches recorded there is nothing to show, so the view stays
        // blank.
        if (!this.activity.calibrating && this.activity.touchPoints.isEmpty()) {
            return;
        }
        float width = (float) getWidth();
        float height = (float) getHeight();
        // A null matrix means no transform is available, and points are then drawn exactly where
        // they were touched.
        float[] matrix = CalibrationState.matrix;
        if (!this.activity.reverseMode) {
            // Touches drawn through the current calibration matrix
            for (Object obj : this.activity.touchPoints) {
                Pair pair = (Pair) obj;
                float x = ((Number) pair.getFirst()).floatValue();
                float y = ((Number) pair.getSecond()).floatValue();
                float mappedX = x;
                float mappedY = y;
                if (matrix != null) {
                    // The six entries form a row-major 2x3 affine transform in normalized units.
                    // For example, {1,0,0.1, 0,1,0} shifts every point right by 0.1, which is 108
                    // px on a 1080-px-wide view.
                    mappedX = (matrix[0] * x) + (matrix[1] * y) + matrix[2];
                }
                if (matrix != null) {
                    mappedY = (matrix[3] * x) + (matrix[4] * y) + matrix[5];
                }
                // Each cross extends 14 px on every side of the point.
                float arm = 14;
                canvas.drawLine((mappedX * width) - arm, mappedY * height, (width * mappedX) + arm, mappedY * height, this.gridPaint);
                canvas.drawLine(mappedX * width, (mappedY * height) - arm, mappedX * width, (mappedY * height) + arm, this.gridPaint);
            }
        } else {
            // Raw touches, numbered in order
            int index = 0;
            for (Object obj : this.activity.touchPoints) {
                Pair pair = (Pair) obj;
                float x = ((Number) pair.getFirst()).floatValue();
                float y = ((Number) pair.getSecond()).floatValue();
                float arm = 14;
                canvas.drawLine((x * width) - arm, y * height, (width * x) + arm, y * height, this.gridPaint);
                canvas.drawLine(x * width, (y * height) - arm, x * width, (y * height) + arm, this.gridPaint);
                // Labels count from 1 and sit 18 px right of and 10 px above the cross centre.
                canvas.drawText(String.valueOf(index + 1), (width * x) + 18.0f, (height * y) - 10.0f, this.labelPaint);
                index++;
            }
        }
        if (this.activity.calibrating) {
            // The number of steps comes from unitCorners in reverse mode and from
            // calibrationTargets otherwise; the list is assumed to be non-empty.
            int size = (this.activity.reverseMode ? this.activity.unitCorners : this.activity.calibrationTargets).size();
            // This is the index of the next point to collect, clamped to the last entry so it
            // stays in range once every touch is in. With 4 targets and 4 touches it stays at 3.
            int current = Math.min(this.activity.touchPoints.size(), size - 1);
            if (this.activity.reverseMode) {
                // Miniature of the back panel with its corners
                float top = (height - 140.0f) - 90.0f;
                canvas.drawRoundRect(new RectF(24.0f, top, 224.0f, top + 140.0f), 12.0f, 12.0f, this.boxPaint);
                int index = 0;
                for (Object obj : this.activity.unitCorners) {
                    Pair pair = (Pair) obj;
                    // Normalized corners are scaled into the box: (0.5, 1.0) lands at (124, top +
                    // 140).
                    float cx = (((Number) pair.getFirst()).floatValue() * 200.0f) + 24.0f;
                    float cy = (((Number) pair.getSecond()).floatValue() * 140.0f) + top;
                    // The corner still awaiting a touch is drawn filled with radius 20; the others
                    // are drawn as rings with radius 10.
                    boolean active = index == current;
                    canvas.drawCircle(cx, cy, active ? 20.0f : 10.0f, active ? this.markerFillPaint : this.markerStrokePaint);
                    canvas.drawText(String.valueOf(index + 1), cx + 16.0f, cy - 12.0f, this.labelPaint);
                    index++;
                }
                canvas.drawText("反校 " + this.activity.touchPoints.size() + "/" + size + " — 点屏幕上背板 " + (current + 1) + " 号角的位置", 24.0f, top - 16.0f, this.infoPaint);
                // Returning here skips the bottom status line, because the reverse-mode prompt is
                // drawn just above the box.
                return;
            }
            int index = 0;
            for (Object obj : this.activity.calibrationTargets) {
                Pair pair = (Pair) obj;
                float x = ((Number) pair.getFirst()).floatValue();
                float y = ((Number) pair.getSecond()).floatValue();
                // The current target is skipped in the loop and drawn afterwards with a fill and a
                // ring, so it sits on top of the other markers.
                if (index != current) {
                    canvas.drawCircle(x * width, y * height, 16.0f, this.markerStrokePaint);
                }
                index++;
            }
            Pair target = (Pair) this.activity.calibrationTargets.get(current);
            float targetX = ((Number) target.getFirst()).floatValue();
            float targetY = ((Number) target.getSecond()).floatValue();
            canvas.drawCircle(targetX * width, targetY * height, 34.0f, this.markerFillPaint);
            canvas.drawCircle(targetX * width, targetY * height, 16.0f, this.markerStrokePaint);
            canvas.drawText(String.valueOf(current + 1), targetX * width, (targetY * height) - 26.0f, this.labelPaint);
            // The progress text shows touches recorded out of total steps.
            str = "正校 " + this.activity.touchPoints.size() + "/" + size + " — 点背部对应位置";
            baseline = height - 24.0f;
        } else {
            // Largest distance between mapped and expected points
            float maxError = 0.0f;
            int index = 0;
            for (Object obj : this.activity.touchPoints) {
                Pair pair = (Pair) obj;
                float x = ((Number) pair.getFirst()).floatValue();
                float y = ((Number) pair.getSecond()).floatValue();
                Pair source = this.activity.reverseMode ? (Pair) this.activity.unitCorners.get(index) : new Pair(Float.valueOf(x), Float.valueOf(y));
                float sourceX = ((Number) source.getFirst()).floatValue();
                float sourceY = ((Number) source.getSecond()).floatValue();
                Pair expected = this.activity.reverseMode ? new Pair(Float.valueOf(x), Float.valueOf(y)) : (Pair) this.activity.calibrationTargets.get(index);
                float expectedX = ((Number) expected.getFirst()).floatValue();
                float expectedY = ((Number) expected.getSecond()).floatValue();
                float mappedX = sourceX;
                float mappedY = sourceY;
                if (matrix != null) {
                    mappedX = (matrix[0] * sourceX) + (matrix[1] * sourceY) + matrix[2];
                }
                if (matrix != null) {
                    mappedY = (matrix[3] * sourceX) + (matrix[4] * sourceY) + matrix[5];
                }
                // The distance is in normalized units and is shown multiplied by 100. A mapped
                // point of (0.52, 0.50) against an expected (0.50, 0.50) gives 0.02, displayed as
                // 2.0%.
                maxError = Math.max(maxError, (float) Math.hypot((double) (mappedX - expectedX), (double) (mappedY - expectedY)));
                index++;
            }
            str = "校准完成 · 最大误差 " + String.format("%.1f", Float.valueOf(maxError * 100)) + "%";
            baseline = height - 24.0f;
        }
        canvas.drawText(str, 20.0f, baseline, this.infoPaint);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Outside calibration the event is left unconsumed.
        if (!this.activity.calibrating) {
            return false;
        }
        // Action 0 is ACTION_DOWN, so each tap records exactly one point, divided by the view's
        // size to normalize it. In forward mode, touches are consumed here but not recorded.
        if (this.activity.reverseMode && motionEvent.getActionMasked() == 0) {
            this.activity.recordTouch(motionEvent.getX() / ((float) getWidth()), motionEvent.getY() / ((float) getHeight()));
        }
        return true;
    }
}
