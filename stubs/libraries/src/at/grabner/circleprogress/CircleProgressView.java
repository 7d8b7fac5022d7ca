/*
 * Stand-in for CircleProgressView (at.grabner:circleprogressview, served by no registry): a ring
 * (rim) with an arc (bar) for a value from 0 to 100. Only the members the project calls.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contour = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint p : new Paint[]{rim, bar, contour}) p.setStyle(Paint.Style.STROKE);
        rim.setColor(Color.LTGRAY);
        rim.setStrokeWidth(16);
        bar.setColor(Color.GREEN);
        bar.setStrokeWidth(20);
        contour.setColor(Color.GRAY);
        contour.setStrokeWidth(1);
    }

    /** Shows the value (percent) at once; the real view animates towards it. */
    public void setValueAnimated(float value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void stopSpinning() {
        invalidate();
    }

    public void setBarColor(int... colors) {
        if (colors.length > 0) bar.setColor(colors[0]);
        invalidate();
    }

    public void setRimColor(int color) {
        rim.setColor(color);
        invalidate();
    }

    public void setOuterContourColor(int color) {
        contour.setColor(color);
        invalidate();
    }

    public void setBarWidth(int width) {
        bar.setStrokeWidth(width);
        invalidate();
    }

    public void setRimWidth(int width) {
        rim.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(rim.getStrokeWidth(), bar.getStrokeWidth()) / 2 + 1;
        RectF box = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(box, rim);
        canvas.drawArc(box, -90, 360 * value / 100, false, bar);
        canvas.drawOval(new RectF(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f), contour);
    }
}
