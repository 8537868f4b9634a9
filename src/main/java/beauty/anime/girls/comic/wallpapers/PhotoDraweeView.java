/*
 * Draws a Fresco image under a zoom and pan matrix. Every touch goes to ScaleDragDetector, which
 * turns events into scale, drag, fling and scale-end calls on the Attacher. The Attacher changes
 * its Matrix, clamps it with checkBounds so the picture either covers the view or sits centred in
 * it, and then invalidates. onDraw concatenates that matrix before the drawee draws. When a new
 * image arrives, the controller listener in setPhotoUri passes its pixel size and resets the
 * matrix, so zoom never carries over to the next picture.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * The big picture of ActivityImage: a drawee whose picture can be pinched, dragged and flung. The
 * Attacher holds the picture's matrix; a gesture detector drives it through
 * OnScaleDragGestureListener.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    private final Attacher mAttacher;

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttacher = new Attacher(this);
    }

    public Attacher getAttacher() {
        return mAttacher;
    }

    /**
     * Called by connectImageBig with the picture's address; the picture's size comes from the
     * controller when the image arrives.
     */
    public void setPhotoUri(String url) {
        // A null ImageInfo leaves the Attacher's size and matrix as they were. setOldController
        // passes the current controller to the builder so Fresco can reuse it instead of building
        // one for every call.
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        if (imageInfo != null) {
                            mAttacher.update(imageInfo.getWidth(), imageInfo.getHeight());
                        }
                    }
                })
                .build());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore pair confines the matrix to this draw; without the restore, the
        // transform would stay on the canvas for whatever is drawn after.
        int saveCount = canvas.save();
        canvas.concat(mAttacher.mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector always returns true, so super.onTouchEvent is never reached and every
        // gesture stays with this view.
        return mAttacher.mDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Owns the picture's transform on top of a fit-centre placement. A scale of 1 is the fitted
     * size. Pinching may go down towards half of it, but onScaleEnd animates back to 1, and growth
     * stops at 8.
     */
    public static class Attacher implements OnScaleDragGestureListener {
        static final float MIN_SCALE = 1.0f;
        static final float MAX_SCALE = 8.0f;
        static final long ZOOM_DURATION = 200L;

        private final PhotoDraweeView mView;
        /**
         * Read directly by the outer onDraw. The identity matrix means the picture is fitted and
         * centred, because getDisplayRect adds that placement before mapping.
         */
        final Matrix mMatrix = new Matrix();
        final ScaleDragDetector mDetector;
        /**
         * Stays -1 until the first image arrives; until then getDisplayRect treats the whole view
         * as the picture.
         */
        private int mImageWidth = -1;
        private int mImageHeight = -1;
        private OverScroller mScroller;

        Attacher(PhotoDraweeView view) {
            mView = view;
            mDetector = new ScaleDragDetector(view.getContext(), this);
        }

        /**
         * The picture's own size, once it has arrived; the matrix starts again from it.
         */
        void update(int imageWidth, int imageHeight) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mMatrix.reset();
            mView.invalidate();
        }

        /**
         * Reads the scale as the length of the matrix's first column. Only scales and translations
         * are applied here, so this equals MSCALE_X: after a 2x pinch from identity it gives
         * sqrt(4 + 0) = 2.
         */
        public float getScale() {
            float[] values = new float[9];
            mMatrix.getValues(values);
            return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                    + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
        }

        /**
         * Without animation, it multiplies by the ratio of target to current scale: current 0.6
         * and target 1 give a factor of 1.667. With animation, each frame sets the live scale to a
         * linear blend between the start and end scales over ZOOM_DURATION ms.
         */
        public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
            if (!animate) {
                applyScale(scale / getScale(), focalX, focalY);
                return;
            }
            final float startScale = getScale();
            final float endScale = scale;
            final long startTime = System.currentTimeMillis();
            mView.post(new Runnable() {
                @Override
                public void run() {
                    // t is clamped at 1, so a late frame lands exactly on the end scale and the
                    // loop stops posting.
                    float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
                    float target = startScale + t * (endScale - startScale);
                    applyScale(target / getScale(), focalX, focalY);
                    if (t < 1f) {
                        mView.postOnAnimation(this);
                    }
                }
            });
        }

        private void applyScale(float factor, float focusX, float focusY) {
            // Scaling about the focus point keeps the spot under the fingers fixed. checkBounds
            // may then shift the picture to close a gap.
            mMatrix.postScale(factor, factor, focusX, focusY);
            checkBounds();
        }

        /**
         * Where the picture stands in the view: centred inside the view, then moved by the matrix.
         */
        RectF getDisplayRect() {
            // Example: a view of 1000x500 and an image of 400x400 give fit = min(2.5, 1.25) =
            // 1.25. The picture is then 500x500 at left 250, top 0, right 750, bottom 500, and the
            // matrix maps that rectangle into the view.
            float viewW = mView.getWidth(), viewH = mView.getHeight();
            RectF rect = new RectF(0, 0, viewW, viewH);
            // Before the image size is known, or before layout gives the view a size, the
            // rectangle is the whole view, so a divide by zero cannot occur.
            if (mImageWidth > 0 && mImageHeight > 0 && viewW > 0 && viewH > 0) {
                float fit = Math.min(viewW / mImageWidth, viewH / mImageHeight);
                float w = mImageWidth * fit, h = mImageHeight * fit;
                rect.set((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2);
            }
            mMatrix.mapRect(rect);
            return rect;
        }

        /**
         * Keeps the picture on the view: a side smaller than the view is centred, a larger one
         * leaves no gap at its edges.
         */
        private void checkBounds() {
            RectF rect = getDisplayRect();
            float viewW = mView.getWidth(), viewH = mView.getHeight();
            // Both axes are corrected in one translation, and the view is redrawn after every
            // change that passes through here.
            mMatrix.postTranslate(correction(rect.left, rect.right, viewW), correction(rect.top, rect.bottom, viewH));
            mView.invalidate();
        }

        /**
         * Returns the shift along one axis for a view of `size`. With size 1000: a span of
         * 250..750 fits, so it gets (1000 - 500) / 2 - 250 = 0. A span of 100..1600 is larger and
         * starts past 0, so it gets -100. A span of -700..800 ends short, so it gets +200. A span
         * of -100..1200 gets 0.
         */
        private static float correction(float start, float end, float size) {
            if (end - start <= size) {
                return (size - (end - start)) / 2 - start;
            } else if (start > 0) {
                return -start;
            } else if (end < size) {
                return size - end;
            }
            return 0;
        }

        /**
         * Used both by finger drags and by fling frames. Clamping after each step means a move
         * past an edge is undone instead of opening a gap.
         */
        @Override
        public void onDrag(float dx, float dy) {
            mMatrix.postTranslate(dx, dy);
            checkBounds();
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            // The fling works in scroll offsets: how far the picture's left and top edges lie past
            // the view's edges, from 0 up to the overflow. Example: a picture 1500 wide at left
            // -200 in a 1000-wide view starts at 200 with a range of 0..500. Velocity is negated
            // because moving the finger right brings the offset back toward 0.
            final RectF rect = getDisplayRect();
            final int viewW = mView.getWidth(), viewH = mView.getHeight();
            int startLeft = Math.round(-rect.left), startTop = Math.round(-rect.top);
            int maxX = Math.max(0, Math.round(rect.width() - viewW));
            int maxY = Math.max(0, Math.round(rect.height() - viewH));
            // Each fling gets its own scroller. Storing it in mScroller lets a running fling's
            // frame see that a newer fling has replaced it.
            mScroller = new OverScroller(mView.getContext());
            mScroller.fling(startLeft, startTop, -Math.round(velocityX), -Math.round(velocityY), 0, maxX, 0, maxY);
            final OverScroller scroller = mScroller;
            mView.postOnAnimation(new Runnable() {
                int lastX = startLeft, lastY = startTop;

                @Override
                public void run() {
                    // Stops when a newer fling has replaced this scroller or when the scroll has
                    // finished.
                    if (scroller != mScroller || !scroller.computeScrollOffset()) {
                        return;
                    }
                    // The offset grows as the picture moves left, so the drag step is last minus
                    // current: an offset going from 200 to 260 gives dx = -60.
                    onDrag(lastX - scroller.getCurrX(), lastY - scroller.getCurrY());
                    lastX = scroller.getCurrX();
                    lastY = scroller.getCurrY();
                    mView.postOnAnimation(this);
                }
            });
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            float scale = getScale();
            // A step is refused only when it would push further past a limit. At a scale of 8 or
            // more, only shrinking passes. At 0.5 or less, only growing passes.
            if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE / 2 || scaleFactor > 1f)) {
                applyScale(scaleFactor, focusX, focusY);
            }
        }

        @Override
        public void onScaleEnd() {
            // Pinched below the fitted size, the picture springs back to 1 around the view's
            // centre.
            if (getScale() < MIN_SCALE) {
                setScale(MIN_SCALE, mView.getWidth() / 2f, mView.getHeight() / 2f, true);
            }
        }
    }

    /**
     * Turns touch events into the listener's drag, fling and scale steps.
     */
    static class ScaleDragDetector {
        private final ScaleGestureDetector mScaleDetector;
        private final OnScaleDragGestureListener mListener;
        private final float mTouchSlop;
        private final float mMinimumVelocity;
        private VelocityTracker mVelocityTracker;
        /**
         * The point the next drag step is measured from. It changes only once dragging has begun,
         * so the first step carries the whole distance moved since the finger went down.
         */
        private float mLastX, mLastY;
        private boolean mIsDragging;

        /**
         * Slop and minimum fling speed come from ViewConfiguration, so both are in pixels scaled
         * for the device.
         */
        ScaleDragDetector(Context context, OnScaleDragGestureListener listener) {
            mListener = listener;
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = configuration.getScaledTouchSlop();
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    // Returning false tells ScaleGestureDetector the step was not used, so the
                    // next factor is measured from the previous span and a bad value moves
                    // nothing.
                    if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                        return false;
                    }
                    mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    mListener.onScaleEnd();
                }
            });
        }

        boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first, so isInProgress below reflects this
            // event.
            mScaleDetector.onTouchEvent(event);
            int index = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX(), y = event.getY();
                    float dx = x - mLastX, dy = y - mLastY;
                    if (!mIsDragging) {
                        // Once the finger has moved at least the slop distance from where it went
                        // down, dragging stays on until the next ACTION_DOWN.
                        mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                    }
                    // No drag happens during a pinch or with more than one finger, so panning and
                    // scaling never both move the picture on one event.
                    if (mIsDragging && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        mListener.onDrag(dx, dy);
                        mLastX = x;
                        mLastY = y;
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // the finger that stays takes over the drag
                    int other = index == 0 ? 1 : 0;
                    // Resetting the last point to the remaining finger stops the next drag step
                    // from jumping by the distance between the two fingers.
                    mLastX = event.getX(other);
                    mLastY = event.getY(other);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mIsDragging && mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                        // A unit of 1000 gives pixels per second, the unit of the system's minimum
                        // fling velocity and of OverScroller.fling.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker.getYVelocity();
                        // A fling needs a drag first and a speed on either axis at least the
                        // system minimum; a slow release just ends the drag.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                            mListener.onFling(mLastX, mLastY, vX, vY);
                        }
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    // Up falls through to here, so the tracker is recycled on both up and cancel,
                    // and setting it to null makes later moves skip it.
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
            }
            return true;
        }
    }
}
