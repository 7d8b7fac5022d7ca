package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular progress view of at.grabner:circleprogressview, which no registry
 * serves. Only what this project calls: a ring (rim) with an outer contour and a bar whose sweep
 * shows the value as a share of 100, with settable widths and colours.
 */
public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[] {rimPaint, barPaint, contourPaint}) {
            paint.setStyle(Paint.Style.STROKE);
        }
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setColor(Color.DKGRAY);
        contourPaint.setColor(Color.GRAY);
        rimPaint.setStrokeWidth(16);
        barPaint.setStrokeWidth(20);
        contourPaint.setStrokeWidth(1);
    }

    /** Shows value (0 to 100; outside values are clamped). */
    public void setValueAnimated(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    /** The real view can spin while indeterminate; this one never spins, so there is nothing to stop. */
    public void stopSpinning() {
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        rimPaint.setStrokeWidth(rimWidth);
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
        invalidate();
    }

    /** The bar takes the first colour given. */
    public void setBarColor(int[] barColors) {
        if (barColors.length > 0) barPaint.setColor(barColors[0]);
        invalidate();
    }

    public void setRimColor(int rimColor) {
        rimPaint.setColor(rimColor);
        invalidate();
    }

    public void setOuterContourColor(int contourColor) {
        contourPaint.setColor(contourColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth()) / 2f + 1f;
        circle.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(circle, rimPaint);
        canvas.drawArc(circle, -90f, 360f * value / MAX_VALUE, false, barPaint);
        // The contour runs along the rim's outer edge.
        circle.inset(-rimPaint.getStrokeWidth() / 2f, -rimPaint.getStrokeWidth() / 2f);
        canvas.drawOval(circle, contourPaint);
    }
}
