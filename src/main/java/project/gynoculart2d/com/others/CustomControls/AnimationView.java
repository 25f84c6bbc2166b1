package project.gynoculart2d.com.others.CustomControls;

// A progress indicator drawing a spinning arc while it is visible.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AnimationView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle;

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is 4 dp, so on a density-2.0 screen the stroke is 8 px.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke lies outside the oval, so the oval is inset by that half. For example, a
        // 100x60 view with an 8 px stroke gives size 52, left 24 and top 4.
        float inset = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, startAngle, 270, false, paint);
        // Keeps turning only while shown; a GONE view is not drawn, which stops the loop.
        if (getVisibility() == VISIBLE) {
            // The arc turns 8 degrees per frame, and the modulo keeps the angle below 360.
            startAngle = (startAngle + 8) % 360;
            postInvalidateOnAnimation();
        }
    }
}
