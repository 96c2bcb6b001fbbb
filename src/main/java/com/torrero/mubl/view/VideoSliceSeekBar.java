/*
 * Setters and touch drags both clamp the values so that 0 <= left <= right <= max holds, then go
 * through notifyChanged, which redraws and tells the listener. onDraw maps values to pixels with
 * valueToX, and drags map pixels back with xToValue. setMaxValue resets the right thumb to the
 * maximum, so call it before setRightProgress. The playback marker and the blocked state only
 * change the drawing and are never reported to the listener.
 */
package com.torrero.mubl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that mark a slice (left and right progress, in the units of
 * setMaxValue) and an optional playback marker. The listener hears every change of the slice:
 * selectedThumb is 1 or 2 while the user drags the left or right thumb, and 0 when the values
 * were set in code.
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb, int selectedThumb);
    }

    private static final int SELECT_NONE = 0;
    private static final int SELECT_LEFT = 1;
    private static final int SELECT_RIGHT = 2;

    private SeekBarChangeListener mListener;
    private int mMaxValue = 100;
    private int mLeftProgress = 0;
    private int mRightProgress = 100;
    private int mStatusProgress = 0;
    private boolean mShowStatus = false;
    private boolean mSliceBlocked = false;
    private int mSelectedThumb = SELECT_NONE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Both sizes are in px, derived once from the display density: 12 dp and 6 dp.
     */
    private final float mThumbWidth;
    private final float mBarHeight;

    public VideoSliceSeekBar(Context context) {
        this(context, null);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mThumbWidth = 12 * density;
        mBarHeight = 6 * density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        mListener = listener;
    }

    /** Sets the range end; the slice becomes the whole range from the left thumb. */
    public void setMaxValue(int maxValue) {
        // A negative maximum becomes 0, and valueToX then puts every value at the left end.
        mMaxValue = Math.max(maxValue, 0);
        mRightProgress = mMaxValue;
        if (mLeftProgress > mMaxValue) {
            mLeftProgress = mMaxValue;
        }
        notifyChanged(SELECT_NONE);
    }

    public void setLeftProgress(int progress) {
        // The left thumb can't pass the right one. With right at 80, setLeftProgress(95) stores
        // 80.
        mLeftProgress = clamp(progress, 0, mRightProgress);
        notifyChanged(SELECT_NONE);
    }

    public void setRightProgress(int progress) {
        // The right thumb is held between the left thumb and the maximum.
        mRightProgress = clamp(progress, mLeftProgress, mMaxValue);
        notifyChanged(SELECT_NONE);
    }

    public int getLeftProgress() {
        return mLeftProgress;
    }

    public int getRightProgress() {
        return mRightProgress;
    }

    /** While blocked (during playback) the thumbs don't move. */
    public void setSliceBlocked(boolean blocked) {
        mSliceBlocked = blocked;
        if (blocked) {
            // Clearing the selection also drops the orange highlight from a thumb that was being
            // dragged.
            mSelectedThumb = SELECT_NONE;
        }
        invalidate();
    }

    /** Shows the playback marker at this position. */
    public void videoPlayingProgress(int progress) {
        // The marker position is clamped to the range but not reported to the listener.
        mStatusProgress = clamp(progress, 0, mMaxValue);
        mShowStatus = true;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        mShowStatus = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSliceBlocked || !isEnabled()) {
            // Returning false refuses the gesture, so no drag can start while blocked or disabled.
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb is taken, if the touch is close enough to it
                float toLeft = Math.abs(x - valueToX(mLeftProgress));
                float toRight = Math.abs(x - valueToX(mRightProgress));
                float near = mThumbWidth * 2;
                // A tie goes to the left thumb, so when both sit on the same value the left one is
                // taken. The reach is two thumb widths: 24 px at density 1.
                if (toLeft <= toRight && toLeft <= near) {
                    mSelectedThumb = SELECT_LEFT;
                } else if (toRight < toLeft && toRight <= near) {
                    mSelectedThumb = SELECT_RIGHT;
                } else {
                    mSelectedThumb = SELECT_NONE;
                    // A touch away from both thumbs is refused, and the rest of that gesture
                    // doesn't come here.
                    return false;
                }
                if (getParent() != null) {
                    // a scrolling parent must not take the drag away
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mSelectedThumb == SELECT_LEFT) {
                    // Each thumb is clamped against the other, so a drag can't make them cross.
                    mLeftProgress = clamp(xToValue(x), 0, mRightProgress);
                    notifyChanged(SELECT_LEFT);
                } else if (mSelectedThumb == SELECT_RIGHT) {
                    mRightProgress = clamp(xToValue(x), mLeftProgress, mMaxValue);
                    notifyChanged(SELECT_RIGHT);
                }
                // A move is consumed even when no thumb is selected.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelectedThumb = SELECT_NONE;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar, thumbs and slice are all centred vertically on this line.
        float cy = getHeight() / 2f;
        float left = valueToX(mLeftProgress);
        float right = valueToX(mRightProgress);

        // the whole range
        mPaint.setColor(Color.GRAY);
        // The bar is inset by half a thumb on each side, so thumbs at 0 and at the maximum are
        // centred on its ends.
        mRect.set(mThumbWidth / 2, cy - mBarHeight / 2, getWidth() - mThumbWidth / 2, cy + mBarHeight / 2);
        canvas.drawRect(mRect, mPaint);

        // the slice
        mPaint.setColor(mSliceBlocked ? Color.LTGRAY : Color.rgb(0xFF, 0x98, 0x00));
        mRect.set(left, cy - mBarHeight / 2, right, cy + mBarHeight / 2);
        canvas.drawRect(mRect, mPaint);

        // the thumbs: white, the dragged one orange, grey while blocked
        drawThumb(canvas, left, mSelectedThumb == SELECT_LEFT);
        drawThumb(canvas, right, mSelectedThumb == SELECT_RIGHT);

        if (mShowStatus) {
            float x = valueToX(mStatusProgress);
            mPaint.setColor(Color.RED);
            // The marker is a third of a thumb wide and spans the whole height.
            mRect.set(x - mThumbWidth / 6, 0, x + mThumbWidth / 6, getHeight());
            canvas.drawRect(mRect, mPaint);
        }
    }

    private void drawThumb(Canvas canvas, float x, boolean selected) {
        if (mSliceBlocked) {
            mPaint.setColor(Color.GRAY);
        } else {
            mPaint.setColor(selected ? Color.rgb(0xFF, 0x98, 0x00) : Color.WHITE);
        }
        // A thumb spans the full view height, centred on x.
        mRect.set(x - mThumbWidth / 2, 0, x + mThumbWidth / 2, getHeight());
        canvas.drawRoundRect(mRect, mThumbWidth / 4, mThumbWidth / 4, mPaint);
        // a dark edge keeps a white thumb visible on a light background
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(mRect, mThumbWidth / 4, mThumbWidth / 4, mPaint);
        // mPaint is shared by every draw, so the style must go back to FILL for the next
        // rectangle.
        mPaint.setStyle(Paint.Style.FILL);
    }

    private float valueToX(int value) {
        // The track is the width left after one thumb width. With a thumb of 12 px, a width of
        // 1012 px and a maximum of 200, value 50 maps to 6 + 1000 * 50 / 200 = 256.
        float track = getWidth() - mThumbWidth;
        if (mMaxValue <= 0 || track <= 0) {
            return mThumbWidth / 2;
        }
        return mThumbWidth / 2 + track * value / mMaxValue;
    }

    private int xToValue(float x) {
        float track = getWidth() - mThumbWidth;
        if (track <= 0) {
            return 0;
        }
        // This is the inverse of valueToX: x 256 gives (256 - 6) * 200 / 1000 = 50. Touches beyond
        // the ends give values below 0 or above the maximum, which the callers clamp.
        return Math.round((x - mThumbWidth / 2) * mMaxValue / track);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private void notifyChanged(int selectedThumb) {
        // The redraw is asked for first, then the listener gets the values already stored.
        invalidate();
        if (mListener != null) {
            mListener.SeekBarValueChanged(mLeftProgress, mRightProgress, selectedThumb);
        }
    }
}
