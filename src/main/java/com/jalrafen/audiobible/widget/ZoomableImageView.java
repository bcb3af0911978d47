package com.jalrafen.audiobible.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import unnamed.DoubleTapZoomUpdateListener;
import unnamed.SnapBackUpdateListener;

/**
 * Draws one bitmap through imageMatrix and lets the user drag it, pinch-zoom between minScale and
 * 8, and double-tap to toggle between those two scales. After each gesture snapToBounds animates
 * the image so that on each axis it either covers the view or is centered.
 */
public class ZoomableImageView extends View {

    /** Default scale mode that fits the image to the view's width or height. */
    public static final int MODE_FIT = 0;

    /** The default scale mode. */
    public int defaultScale;

    /** The image bitmap to be viewed. */
    public Bitmap photoBitmap = null;

    // Current view's scale & offset
    public float scale;
    /**
     * Lowest allowed scale: the fit scale in MODE_FIT, otherwise 1. Pinch zoom clamps to it and
     * snapToBounds scales back up to it.
     */
    public float minScale;
    public float transX;
    public float transY;
    // Offsets the image snaps back to
    public float offsetX;
    public float offsetY;

    public int viewWidth;
    public int viewHeight;

    // Used with double-tap to determine whether we're zooming in or out
    public float targetScale;

    // Position of the last double tap
    public float focusX;
    public float focusY;

    public final Paint paint;

    public ValueAnimator zoomAnimator;
    public ValueAnimator snapAnimator;

    // Our matrix, which we use to control scaling/scrolling
    public final Matrix imageMatrix = new Matrix();

    /** Saved Matrix for drag and pinch-zoom. */
    public final Matrix savedMatrix = new Matrix();

    /** Touch point where a drag started. */
    public final PointF lastTouch = new PointF();

    /** For reporting touch events. */
    public final GestureDetector gestureDetector;

    /**
     * Current touch mode: 0 none, 1 drag, 2 pinch zoom.
      */
    public byte touchMode = 0;
    /**
     * True while a zoom or snap animator runs; onTouchEvent then swallows events so a drag cannot
     * fight the animation.
     */
    public boolean animating = false;

    /** The starting distance between the two pinch-to-zoom touch points. */
    public float startSpread = 1f;

    /** The center of the two pinch-zoom touch points. */
    public final PointF pinchCenter = new PointF();

    /** Temporary location to keep floats from imageMatrix. */
    public final float[] matrixValues = new float[9];

    /**
     * Handles double-tap zoom and single-tap clicks.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent event) {
            // Returning false means the detector does not report the first down as consumed, so
            // onTouchEvent still records the drag start.
            return false;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            if (animating) {
                return true;
            }
            animating = true;
            focusX = event.getX();
            focusY = event.getY();

            // Zoom in to the maximum scale unless already there, otherwise go back to the minimum scale
            if (Math.abs(scale - 8.0f) > 0.1) {
                // A scale within 0.1 of 8, such as 7.95, counts as fully zoomed in, so the second
                // branch zooms out instead.
                targetScale = 8.0f;
            } else {
                targetScale = minScale;
            }

            // Only one zoom animator may drive the matrix, so a previous one is cancelled before
            // being replaced.
            if (zoomAnimator != null) {
                zoomAnimator.cancel();
            }
            // One-element array seeded with the starting scale, handed to the update listener
            // together with this view.
            float[] values = new float[] {scale};
            zoomAnimator = ValueAnimator.ofFloat(scale, targetScale);
            zoomAnimator.setDuration(200);
            zoomAnimator.setInterpolator(new DecelerateInterpolator());
            zoomAnimator.addUpdateListener(
                    new DoubleTapZoomUpdateListener(ZoomableImageView.this, values, (byte) 3));
            zoomAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared before snapToBounds, which sets it again if it starts its own snap
                    // animation after the zoom.
                    animating = false;
                    snapToBounds();
                }
            });
            zoomAnimator.start();
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            performClick();
            return true;
        }
    }

    /**
     * Distance in pixels between pointers 0 and 1, so the event must hold at least two pointers;
     * (0,0) and (30,40) give 50.
     */
    public static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    public ZoomableImageView(Context context) {
        super(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        float density = context.getResources().getDisplayMetrics().density;

        paint = new Paint();

        gestureDetector = new GestureDetector(context, new MyGestureDetector());
    }

    /**
     * Only this constructor sets defaultScale; the other leaves the field at 0, which is also
     * MODE_FIT.
     */
    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;

        paint = new Paint();

        gestureDetector = new GestureDetector(context, new MyGestureDetector());

        defaultScale = MODE_FIT;
    }

    /**
     * Reads the scale back from the matrix and raises it to minScale about the view center if it
     * is below. Then it animates the translation. On an axis where the scaled image is larger than
     * the view, no gap may show at its edges; otherwise the image is centered. Does nothing
     * without a bitmap.
     */
    public final void snapToBounds() {
        if (this.photoBitmap == null) {
            return;
        }

        boolean recenterX = false;
        boolean recenterY = false;

        // Double check the correct zoom scale.
        imageMatrix.getValues(matrixValues);
        float getCurrentScale = matrixValues[Matrix.MSCALE_X];
        scale = getCurrentScale;
        if (scale < this.minScale) {
            // For example, minScale 0.5 and scale 0.4 give 1.25, bringing the matrix back to
            // exactly 0.5.
            float rescale = this.minScale / scale;
            this.imageMatrix.postScale(rescale, rescale, this.viewWidth / 2.0f, this.viewHeight / 2.0f);
            invalidate();
        }

        // Get the latest scale and translate values.
        this.imageMatrix.getValues(matrixValues);
        this.scale = matrixValues[Matrix.MSCALE_X];
        this.transX = matrixValues[Matrix.MTRANS_X];
        this.transY = matrixValues[Matrix.MTRANS_Y];

        // Calculate difference between our projected width and the available display area.
        int deltaX = this.viewWidth - ((int) (this.photoBitmap.getWidth() * this.scale));
        int deltaY = this.viewHeight - ((int) (this.photoBitmap.getHeight() * this.scale));

        // If the scaled image is wider than the view, keep its edges outside the view;
        // otherwise center it horizontally.
        if (deltaX < 0) {
            // Example: view width 1080 and scaled image width 2000 give deltaX -920, so transX
            // must stay between -920 and 0; a left edge dragged to 50 snaps to 0.
            if (this.transX > 0) {
                this.offsetX = 0.0f;
                recenterX = true;
            } else if (this.transX < deltaX) {
                this.offsetX = deltaX;
                recenterX = true;
            }

        } else {
            // Example: a spare width of 200 gives offsetX 100, leaving equal margins on both
            // sides.
            this.offsetX = (float) ((double) deltaX / 2.0);
            recenterX = true;
        }

        // If the scaled image is taller than the view, keep its edges outside the view;
        // otherwise center it vertically.
        if (deltaY < 0) {
            if (this.transY > 0) {
                this.offsetY = 0.0f;
                recenterY = true;
            } else if (this.transY < deltaY) {
                this.offsetY = deltaY;
                recenterY = true;
            }

        } else {
            this.offsetY = (float) ((double) deltaY / 2.0);
            recenterY = true;
        }

        // Animate to the corrected offsets, keeping the current offset on an axis that needs no correction.
        if (recenterX || recenterY) {
            // An axis needing no correction takes its current translation as target, so only the
            // other axis moves.
            if (!recenterY) {
                offsetY = this.transY;
            }

            if (!recenterX) {
                offsetX = this.transX;
            }

            animating = true;
            if (snapAnimator != null) {
                snapAnimator.cancel();
            }
            // Starting translation handed to the update listener; offsetX and offsetY hold the
            // target.
            float startTransX = this.transX;
            float startTransY = this.transY;
            snapAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            snapAnimator.setStartDelay(100);
            snapAnimator.setDuration(200);
            snapAnimator.setInterpolator(new DecelerateInterpolator());
            snapAnimator.addUpdateListener(new SnapBackUpdateListener(this, startTransX, startTransY));
            snapAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });
            snapAnimator.start();
        }
    }

    /**
     * Get current default scale mode.
     * @return Current default scale mode.
     */
    public int getDefaultScale() {
        return this.defaultScale;
    }

    /**
     * Get the bitmap currently being viewed.
     * @return The bitmap currently being viewed.
     */
    public Bitmap getPhotoBitmap() {
        return this.photoBitmap;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (this.photoBitmap != null && canvas != null) {
            canvas.drawBitmap(this.photoBitmap, this.imageMatrix, paint);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view size is known only here, so the starting fit is computed again. In MODE_FIT
        // setScale replaces the matrix before translating; in the other mode the matrix is reset
        // before the translation is posted.
        super.onSizeChanged(w, h, oldw ,oldh);
        this.viewWidth = w;
        this.viewHeight = h;

        if (this.photoBitmap != null) {
            int bitmapHeight = this.photoBitmap.getHeight();
            int bitmapWidth = this.photoBitmap.getWidth();

            int transY = 0;
            int transX = 0;

            if (this.defaultScale == MODE_FIT) {
                float fitScale;

                int newHeight;
                int newWidth;

                // Scale to fill the width.
                if (bitmapWidth > this.viewWidth) {
                    // Default scale of the image at start.
                    fitScale = (float) this.viewWidth / (float) bitmapWidth;

                    // Calculate offset to center the image vertically.
                    newHeight = (int) (bitmapHeight * fitScale);
                    // Example: view 1080x1920 and bitmap 2160x1000 give fitScale 0.5, newHeight
                    // 500 and transY (1920 - 500) / 2 = 710.
                    transY = (this.viewHeight - newHeight) / 2;

                    this.imageMatrix.setScale(fitScale, fitScale);
                    this.imageMatrix.postTranslate(0, transY);
                }
                // Scale to fill the height.
                else {
                    // Default scale of the image at start.
                    fitScale = (float) this.viewHeight / (float) bitmapHeight;

                    // Calculate offset to center the image horizontally.
                    newWidth = (int) (bitmapWidth * fitScale);
                    // Example: view 1080x1920 and bitmap 800x1200 give fitScale 1.6, newWidth 1280
                    // and transX -100, so the image overflows both sides by 100.
                    transX = (this.viewWidth - newWidth) / 2;

                    this.imageMatrix.setScale(fitScale, fitScale);
                    this.imageMatrix.postTranslate(transX, 0);
                    transY = 0;
                }

                this.transX = transX;
                this.transY = transY;
                this.scale = fitScale;
                this.minScale = fitScale;

            } else {
                this.imageMatrix.reset();
                if (bitmapWidth > this.viewWidth) {
                    transY = (this.viewHeight - bitmapHeight) / 2;
                    this.imageMatrix.postTranslate(0, transY);
                } else {
                    transX = (this.viewWidth - bitmapWidth) / 2;
                    this.imageMatrix.postTranslate(transX, 0);
                }

                this.transX = transX;
                this.transY = transY;
                this.scale = 1.0f;
                this.minScale = 1.0f;
            }

            this.invalidate();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. When it consumes one, as with a double tap, or
        // while an animation runs, the drag and pinch handling below is skipped.
        if (this.gestureDetector.onTouchEvent(event) || this.animating) {
            return true;
        }

        // Masking drops the pointer index so ACTION_POINTER_DOWN and ACTION_POINTER_UP match for
        // any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                if (!animating) {
                    this.savedMatrix.set(this.imageMatrix);
                    this.lastTouch.set(event.getX(), event.getY());
                    this.touchMode = 1; // DRAG
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.touchMode == 1 && !animating) {
                    // ...Handle drag case...
                    this.imageMatrix.set(this.savedMatrix);
                    // Each move starts from the matrix saved at touch down and applies the total
                    // offset since then, so errors do not build up across moves.
                    this.imageMatrix.postTranslate(
                            event.getX() - this.lastTouch.x, event.getY() - this.lastTouch.y);

                    this.imageMatrix.getValues(this.matrixValues);
                    this.transX = this.matrixValues[Matrix.MTRANS_X];
                    this.transY = this.matrixValues[Matrix.MTRANS_Y];
                    this.scale = this.matrixValues[Matrix.MSCALE_X];

                    invalidate();
                    return true;
                } else if (this.touchMode == 2 && !animating) {
                    // Pinch zoom
                    float newDist = spacing(event);
                    // Spacings of 10 px or less are ignored so the ratio below cannot jump.
                    if (newDist > 10f) {
                        this.imageMatrix.set(this.savedMatrix);
                        float scale2 = newDist / this.startSpread;
                        imageMatrix.getValues(matrixValues);
                        scale = matrixValues[Matrix.MSCALE_X];
                        // Clamps the result to minScale..8. Example: saved scale 2 and ratio 5
                        // give 10, so the post-scale becomes 8 / 2 = 4 and the matrix ends at
                        // exactly 8.
                        if ((this.scale * scale2) <= this.minScale) { // minimum scale condition
                            float scale1 = this.minScale / this.scale;
                            this.imageMatrix.postScale(scale1, scale1, this.pinchCenter.x, this.pinchCenter.y);
                        } else if ((this.scale * scale2) >= 8.0f) { // maximum scale condition
                            float scale1 = 8.0f / this.scale;
                            this.imageMatrix.postScale(scale1, scale1, this.pinchCenter.x, this.pinchCenter.y);
                        } else {
                            this.imageMatrix.postScale(scale2, scale2, this.pinchCenter.x, this.pinchCenter.y);
                        }

                        this.imageMatrix.getValues(this.matrixValues);
                        this.transX = this.matrixValues[Matrix.MTRANS_X];
                        this.transY = this.matrixValues[Matrix.MTRANS_Y];
                        this.scale = this.matrixValues[Matrix.MSCALE_X];
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: // when multiple fingers are pressed down
                this.startSpread = spacing(event);
                // Fingers 10 px or less apart do not start a pinch, and touchMode stays as it was.
                // The matrix is saved here so the pinch scales from its state when the second
                // finger landed.
                if (this.startSpread > 10f) {
                    this.savedMatrix.set(this.imageMatrix);
                    this.pinchCenter.set(
                            (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    this.touchMode = 2; // ZOOM
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; a finger still down moves nothing until a
                // new ACTION_DOWN.
                this.touchMode = 0;
                this.imageMatrix.getValues(this.matrixValues);
                this.transX = this.matrixValues[Matrix.MTRANS_X];
                this.transY = this.matrixValues[Matrix.MTRANS_Y];
                this.scale = this.matrixValues[Matrix.MSCALE_X];

                if (!this.animating) {
                    snapToBounds();
                }
                break;
            default:
        }

        invalidate();
        return true;
    }

    /**
     * Set current default scale mode.
     * @param mode MODE_FIT to fit the image to the view, any other value to show it unscaled.
     */
    public void setDefaultScale(int mode) {
        this.defaultScale = mode;
    }

    /**
     * Set bitmap to be zoomed.
     * @param bm The bitmap object to be zoomed.
     */
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is logged and ignored, keeping the previous bitmap and matrix.
        if (bm == null) {
            Log.d("ZoomableImageView", "bitmap is null");
            return;
        }

        int transX = 0;
        int transY = 0;
        float fitScale;
        int newHeight;
        int newWidth;

        this.photoBitmap = bm;
        // Before layout both sizes are 0; onSizeChanged recomputes the fit once the real size is
        // known.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        int bitmapHeight = this.photoBitmap.getHeight();
        int bitmapWidth = this.photoBitmap.getWidth();

        this.imageMatrix.reset();

        if (this.defaultScale == MODE_FIT) {
            // Scale to fill the width.
            if (bitmapWidth > this.viewWidth) {
                // Default scale of the image at start.
                fitScale = this.viewWidth / (float) bitmapWidth;

                // Calculate offset to center the image vertically.
                newHeight = (int) (bitmapHeight * fitScale);
                transY = (this.viewHeight - newHeight) / 2;

                imageMatrix.setScale(fitScale, fitScale);
                imageMatrix.postTranslate(0, transY);
            }
            // Scale to fill the height.
            else {
                // Default scale of the image at start.
                fitScale = this.viewHeight / (float) bitmapHeight;

                // Calculate offset to center the image horizontally.
                newWidth = (int) (bitmapWidth * fitScale);
                transX = (this.viewWidth - newWidth) / 2;

                this.imageMatrix.setScale(fitScale, fitScale);
                this.imageMatrix.postTranslate(transX, 0);
            }

            this.transX = transX;
            this.transY = transY;
            this.scale = fitScale;
            this.minScale = fitScale;

        } else {
            if (bitmapWidth > this.viewWidth) {
                // An unscaled image taller than the view starts at the top edge with transY 0.
                if (bitmapHeight <= this.viewHeight) {
                    transY = (this.viewHeight - bitmapHeight) / 2;
                }

                this.imageMatrix.postTranslate(0, transY);
            } else {
                transX = (this.viewWidth - bitmapWidth) / 2;

                if (bitmapHeight <= this.viewHeight) {
                    transY = (this.viewHeight - bitmapHeight) / 2;
                }

                this.imageMatrix.postTranslate(transX, transY);
            }

            this.transX = transX;
            this.transY = transY;
            this.scale = 1.0f;
            this.minScale = 1.0f;
        }

        invalidate();
    }
}
