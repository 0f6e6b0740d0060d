/*
 * Lets a RecyclerView row be dragged left to uncover a trailing view, then snaps it fully open or
 * shut when the finger lifts. onInterceptTouchEvent claims a mostly horizontal drag, finds the row
 * under the touch-down point and stores its "item" and "extension" children. onTouchEvent then
 * moves both children by the finger delta and, on release, picks an expand or collapse animation
 * from the fling velocity or the current offset. The row, its views and the offset live in fields
 * shared by both handlers, the animations and reset. Open progress from 0 to 1 goes to the
 * listener while dragging and on each animation frame.
 */
package com.velrito.turnover.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrito.turnover.R;

public class SwipeItemTouchListener extends RecyclerView.SimpleOnItemTouchListener
        implements ValueAnimator.AnimatorUpdateListener {
    private View mSwipeView;
    private View mFollowView;

    /**
     * canSwipe is asked with the row's adapter position before a drag is claimed, and onSwipe gets
     * that position with a progress kept within 0 to 1.
     */
    public interface OnSwipeListener {
        void onSwipe(int position, float progress);
        boolean canSwipe(int position);
    }

    private OnSwipeListener mListener;
    /**
     * Stays -1 until a drag claims a row; later it names the last claimed row, which reset and
     * animation frames report.
     */
    private int mSwipePosition = -1;

    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    /**
     * Offset built up during a drag and clamped to the range from minus the extension view's width
     * up to 0.
     */
    private float mTranslationX;
    /**
     * Set when a touch outside an open row starts a collapse, so that gesture's moves cannot start
     * a new swipe; cleared on up or cancel.
     */
    private boolean mReverting;

    public SwipeItemTouchListener(Context context) {
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The platform minimum is multiplied by 16 so only a quick flick counts as a fling; slower
        // releases fall back to the halfway rule in onTouchEvent.
        mMinFlingVelocity =
                ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    public SwipeItemTouchListener(Context context, OnSwipeListener listener) {
        this(context);
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = e.getX();
                mInitialMotionY = e.getY();
                // When a row is still open, a touch-down outside its extension view collapses it
                // and takes the gesture. Raw coordinates are used because calculateLocation gives
                // a rectangle in screen coordinates.
                if (mSwipeView != null && mSwipeView.getTranslationX() != 0) {
                    // 收回原来的item
                    rv.requestDisallowInterceptTouchEvent(true);
                    if (!calculateLocation(mFollowView).contains(e.getRawX(), e.getRawY())) {
                        performCollapse();
                        mReverting = true;
                        return true;
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mReverting) {
                    break;
                }
                float x = e.getX();
                float y = e.getY();
                float xDiff = Math.abs(x - mInitialMotionX);
                float yDiff = Math.abs(y - mInitialMotionY);
                // The drag must pass the touch slop and be under half as steep as it is wide; with
                // slop 8 and xDiff 20, yDiff must stay below 10.
                if (xDiff > mSlop && yDiff < xDiff / 2) {
                    // Uses the touch-down point, so the row picked is the one where the gesture
                    // began even if the finger has since moved. The row's root view is cast to
                    // ViewGroup.
                    ViewGroup child = (ViewGroup) rv.findChildViewUnder(mInitialMotionX, mInitialMotionY);
                    if (child == null) {
                        return false;
                    }
                    mSwipePosition = rv.getChildAdapterPosition(child);
                    if (mListener != null && !mListener.canSwipe(mSwipePosition)) {
                        return false;
                    }
                    mFollowView = child.findViewById(R.id.extension);
                    mSwipeView = child.findViewById(R.id.item);
                    // Starting from the view's present offset lets an open row be dragged back
                    // closed.
                    mTranslationX = mSwipeView.getTranslationX();
                    mLastMotionX = x;
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(e);
                    mSwiping = true;
                    // Stops parent views from taking the drag away from the list.
                    rv.requestDisallowInterceptTouchEvent(true);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mReverting = false;
                break;
        }
        // Once a swipe is claimed, returning true sends the rest of the gesture to onTouchEvent.
        return mSwiping || super.onInterceptTouchEvent(rv, e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    // The release event is added so the velocity includes the final motion; 1000
                    // gives pixels per second.
                    mVelocityTracker.addMovement(e);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = mVelocityTracker.getXVelocity();
                    float absXVelocity = Math.abs(xVelocity);
                    float absYVelocity = Math.abs(mVelocityTracker.getYVelocity());

                    // A quick, mostly horizontal fling decides by direction alone: leftward opens,
                    // rightward closes.
                    if (absXVelocity >= mMinFlingVelocity
                            && absXVelocity <= mMaxFlingVelocity
                            && absYVelocity < absXVelocity) {
                        // 快速滚动操作
                        if (xVelocity < 0) {
                            performExpand(mFollowView.getWidth());
                        } else {
                            performCollapse();
                        }
                    } else {
                        // 普通的滚动操作
                        if (mTranslationX != 0 && mTranslationX != -mFollowView.getWidth()) {
                            if (mTranslationX < -mFollowView.getWidth() / 2f) {
                                performExpand(mFollowView.getWidth());
                            } else {
                                performCollapse();
                            }
                        }
                    }
                    // The tracker is returned to the pool and cleared; the next swipe obtains a
                    // new one.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mSwiping = false;
                }
                mReverting = false;
                super.onTouchEvent(rv, e);
                break;
            // There is no break here, so the move also falls through to the default branch and
            // reaches super.onTouchEvent.
            case MotionEvent.ACTION_MOVE:
                if (mSwiping) {
                    float x = e.getX();
                    float dx = x - mLastMotionX;
                    // Adds only the change since the last event; the clamps below keep the result
                    // between minus the extension width and 0.
                    mTranslationX += dx;
                    // 判断边界
                    if (mTranslationX < -mFollowView.getWidth()) {
                        mTranslationX = -mFollowView.getWidth();
                    }
                    if (mTranslationX > 0) {
                        mTranslationX = 0;
                    }
                    performMove(mTranslationX);
                    mLastMotionX = x;

                    mVelocityTracker.addMovement(e);
                }
            default:
                super.onTouchEvent(rv, e);
                break;
        }
    }

    /**
     * Moves the row and extension together, shifting the extension's second child the other way by
     * half; at -100 the child sits at +50. Progress is -translation / width clamped to 0 to 1, so
     * -50 over 200 gives 0.25.
     */
    private void performMove(float translationX) {
        mSwipeView.setTranslationX(translationX);
        mFollowView.setTranslationX(translationX);
        if (mFollowView instanceof ViewGroup
                && ((ViewGroup) mFollowView).getChildCount() > 1) {
            View button = ((ViewGroup) mFollowView).getChildAt(1);
            button.setTranslationX(-translationX / 2f);
        }
        float progress = Math.max(-translationX / (float) mFollowView.getWidth(), 0);
        progress = Math.min(progress, 1f);
        if (mListener != null) {
            mListener.onSwipe(mSwipePosition, progress);
        }
    }

    /**
     * ObjectAnimators move the views. The extra ValueAnimator covers the same range only so
     * onAnimationUpdate can report progress each frame. The second child ends at half the
     * distance, matching performMove when fully open.
     */
    private void performExpand(float expandDistance) {
        ValueAnimator translate = ValueAnimator.ofFloat(mSwipeView.getTranslationX(),
                -expandDistance);
        translate.addUpdateListener(this);
        AnimatorSet set = new AnimatorSet();
        if (mFollowView instanceof ViewGroup
                && ((ViewGroup) mFollowView).getChildCount() > 1) {
            View button = ((ViewGroup) mFollowView).getChildAt(1);
            set.playTogether(
                    ObjectAnimator.ofFloat(mSwipeView, "translationX", -expandDistance),
                    translate,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", -expandDistance),
                    ObjectAnimator.ofFloat(button, "translationX", expandDistance / 2f)
            );
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(mSwipeView, "translationX", -expandDistance),
                    translate,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", -expandDistance)
            );
        }
        set.setDuration(150).start();
    }

    /**
     * Mirrors performExpand but drives every view, and the reported progress, back to 0 over 150
     * ms.
     */
    private void performCollapse() {
        ValueAnimator translate = ValueAnimator.ofFloat(mSwipeView.getTranslationX(), 0);
        translate.addUpdateListener(this);
        AnimatorSet set = new AnimatorSet();
        if (mFollowView instanceof ViewGroup
                && ((ViewGroup) mFollowView).getChildCount() > 1) {

            View button = ((ViewGroup) mFollowView).getChildAt(1);
            set.playTogether(
                    ObjectAnimator.ofFloat(mSwipeView, "translationX", 0),
                    translate,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", 0),
                    ObjectAnimator.ofFloat(button, "translationX", 0)
            );
        } else {
            set.playTogether(
                    ObjectAnimator.ofFloat(mSwipeView, "translationX", 0),
                    translate,
                    ObjectAnimator.ofFloat(mFollowView, "translationX", 0)
            );
        }
        set.setDuration(150).start();
    }

    /**
     * Screen-space bounds of the view, compared with raw touch coordinates on touch-down.
     */
    private RectF calculateLocation(View target) {
        int[] p = new int[2];
        target.getLocationOnScreen(p);
        return new RectF(p[0], p[1], p[0] + target.getWidth(), p[1] + target.getHeight());
    }

    /**
     * Snaps an open row shut at once without animating, then reports progress 0; nothing happens
     * if no row is open.
     */
    public void reset() {
        if (mSwipeView != null && mSwipeView.getTranslationX() != 0) {
            mSwipeView.setTranslationX(0);
            mFollowView.setTranslationX(0);
            if (mFollowView instanceof ViewGroup
                    && ((ViewGroup) mFollowView).getChildCount() > 1) {
                View button = ((ViewGroup) mFollowView).getChildAt(1);
                button.setTranslationX(0);
            }
            if (mListener != null) {
                mListener.onSwipe(mSwipePosition, 0);
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is a translation, so it is negated and divided by the extension
        // width: -150 over 200 gives 0.75.
        float offset = -(Float) animation.getAnimatedValue();
        float progress = Math.max(offset / mFollowView.getWidth(), 0);
        progress = Math.min(progress, 1f);
        if (mListener != null) {
            mListener.onSwipe(mSwipePosition, progress);
        }
    }
}
