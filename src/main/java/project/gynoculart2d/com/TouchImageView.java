package project.gynoculart2d.com;

// An ImageView with pinch zoom (ScaleGestureDetector) and drag of the zoomed picture.

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /**
     * This is the largest zoom, relative to the picture as the normal scale type shows it.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private ScaleType fitScaleType;
    /**
     * This is the zoom relative to that fitted picture and stays between 1 and MAX_SCALE. A value
     * of 1 means unzoomed, and dragging is then off.
     */
    private float scale = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Zooming starts from the picture as the normal scale type shows it.
                if (getScaleType() != ScaleType.MATRIX) {
                    fitScaleType = getScaleType();
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The gesture factor is clamped by way of the resulting scale, and the matrix is
                // given only the ratio. For example, scale 3.5 with factor 1.5 gives newScale 4
                // and factor 4 / 3.5 ≈ 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Back at the normal size: hand the layout back to the normal scale type.
                if (scale <= 1f && fitScaleType != null) {
                    setScaleType(fitScaleType);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag pans only when zoomed, with a single finger, and outside a pinch.
                if (scale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                }
                // The last point is updated on every move, so a drag that starts after a pinch
                // does not jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /** True while the zoomed picture has a hidden part on that side, so a ViewPager leaves the drag to this view. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f || getDrawable() == null) {
            return false;
        }
        RectF bounds = pictureBounds();
        // The half-pixel margin keeps rounding from reporting a hidden edge that is not there.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    private RectF pictureBounds() {
        Drawable drawable = getDrawable();
        // The intrinsic size mapped through the matrix gives the picture's rectangle in view
        // pixels.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /** Centres a picture smaller than the view and keeps a larger one covering it, then applies the matrix. */
    private void keepInView() {
        if (getDrawable() != null) {
            RectF bounds = pictureBounds();
            matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * This is the shift for one axis. In a 1000 px view, a 600 px picture spanning 100..700 gets
     * (1000 - 600) / 2 - 100 = 100, which centres it at 200..800. A 1600 px picture starting at 50
     * gets -50, so its edge meets the view's edge.
     */
    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
