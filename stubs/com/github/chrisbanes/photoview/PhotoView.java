// Stand-in for PhotoView (not served here): an ImageView that shows its image fitted to the view and scaled
// by a kept scale factor through the image matrix (no touch gestures).
package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    private static final long ZOOM_DURATION_MS = 200;

    private final Matrix drawMatrix = new Matrix();
    private final float minimumScale = 1.0f;
    private final float maximumScale = 3.0f;
    private float scale = 1.0f;
    private boolean ready;
    private ValueAnimator animator;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ready = true;
        super.setScaleType(ScaleType.MATRIX);
        applyMatrix();
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public float getScale() {
        return scale;
    }

    /** Sets the scale (kept within the minimum and maximum), animated over a short time if asked. */
    public void setScale(float scale, boolean animate) {
        // Clamped here; PhotoView throws IllegalArgumentException for a scale outside the range.
        float target = Math.max(minimumScale, Math.min(maximumScale, scale));
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            this.scale = target;
            applyMatrix();
            return;
        }
        animator = ValueAnimator.ofFloat(this.scale, target);
        animator.setDuration(ZOOM_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PhotoView.this.scale = (Float) animation.getAnimatedValue();
                applyMatrix();
            }
        });
        animator.start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        applyMatrix();
        return changed;
    }

    /** Fits the drawable into the view (centred) and then scales it about the view's centre. */
    private void applyMatrix() {
        if (!ready) {
            return;
        }
        Drawable d = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        drawMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            drawMatrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
        }
        setImageMatrix(drawMatrix);
    }
}
