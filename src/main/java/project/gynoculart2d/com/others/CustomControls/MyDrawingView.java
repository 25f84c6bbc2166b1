/*
 * Captures a finger signature. Touches build a Path that is drawn live, and when the finger lifts
 * the path is stamped into an off-screen bitmap sized to the view, so finished strokes persist.
 * Callers read ImageDrawn to learn whether anything was signed and call getBitmap for the picture;
 * clear wipes both the pixels and the flag.
 */
package project.gynoculart2d.com.others.CustomControls;

// A signature pad that draws the finger path onto a bitmap.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyDrawingView extends View {

    /** True once something has been drawn since the pad was created or cleared. */
    public boolean ImageDrawn = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public MyDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createBitmap throws on a zero width or height. A later
        // resize replaces the bitmap, so strokes drawn before it are dropped.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bitmap stays null until the first onSizeChanged with a positive size, so drawing depends
        // on layout having run first.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch restarts the live path; earlier strokes already live in the
                // bitmap.
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // The stroke is committed to bitmapCanvas before the reset, and that is what keeps
                // it once the path is emptied.
                bitmapCanvas.drawPath(path, paint);
                path.reset();
                ImageDrawn = true;
                break;
            default:
                // Other actions, such as cancel, return false and skip invalidate, leaving the
                // path as it was.
                return false;
        }
        invalidate();
        return true;
    }

    /** The drawing so far (transparent where nothing was drawn). */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void clear() {
        // Erasing to transparent keeps the same bitmap object, so a reference already taken from
        // getBitmap sees the cleared pixels.
        bitmap.eraseColor(Color.TRANSPARENT);
        path.reset();
        ImageDrawn = false;
        invalidate();
    }
}
