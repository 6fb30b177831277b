/*
 * Places children in a row in onLayout and moves between them by changing its own scroll offset,
 * directly during a drag or through a Scroller advanced by the mScrollStep runnable.
 * onInterceptTouchEvent takes horizontal gestures from children; onTouchEvent tracks velocity,
 * follows the finger and at ACTION_UP picks the target screen for setCurrentScreen. mCurrentScreen
 * is the screen last chosen, which onLayout restores after a size change.
 */
package com.cyrelio.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each one screen (the pager's own size) wide. A horizontal
 * drag scrolls them; on release, a fling moves one screen in its direction, otherwise the pager
 * snaps to the nearest screen. Every scroll change is reported to the OnHorScrolledListener.
 */
public class HorizontalPager extends ViewGroup {
	public interface OnHorScrolledListener {
		void onScrolled();
	}

	/**
	 * Raw pixels, not dp, so the same fling counts for less on denser screens.
	 */
	private static final int SNAP_VELOCITY = 600; // px per second
	private static final int SNAP_DURATION = 400; // ms

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker = null;
	private int mTouchSlop;

	private int mCurrentScreen = 0;
	private boolean mIsDragging = false;
	private float mLastMotionX;
	private float mDownX;
	private float mDownY;

	private OnHorScrolledListener mScrollListener = null;

	public HorizontalPager(Context context) {
		super(context);
		init(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollChangeListener(OnHorScrolledListener listener) {
		mScrollListener = listener;
	}

	/** Moves to screen whichScreen, sliding there when animate is true. */
	public void setCurrentScreen(int whichScreen, boolean animate) {
		// Clamped: with 3 children, 5 becomes 2 and -1 becomes 0; with none, min gives -1 and max
		// lifts it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurrentScreen = whichScreen;
		int nDestX = whichScreen * getWidth();
		if (animate) {
			mScroller.startScroll(getScrollX(), 0, nDestX - getScrollX(), 0, SNAP_DURATION);
			// The runnable runs on the next frame and reposts itself each frame until the Scroller
			// finishes.
			postOnAnimation(mScrollStep);
		} else {
			mScroller.forceFinished(true);
			scrollTo(nDestX, 0);
		}
	}

	/** Advances a running slide one frame at a time until it ends. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// Returns false once the duration is over or after forceFinished, which ends the chain
			// of reposts.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null)
			mScrollListener.onScrolled();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(nWidth, nHeight);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY);
		// Every child is forced to the pager's exact size, whatever its own layout params say.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nWidth = r - l;
		int nHeight = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * nWidth, 0, (i + 1) * nWidth, nHeight);
		}
		// A new width keeps the current screen in view.
		if (changed && mScroller.isFinished())
			scrollTo(mCurrentScreen * nWidth, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastMotionX = ev.getX();
			mDownY = ev.getY();
			// A touch during a slide counts as dragging at once, so the finger catches the moving
			// page.
			mIsDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Only horizontal movement beyond the slop is taken; vertical gestures stay with the
			// children.
			if (dx > mTouchSlop && dx > dy) {
				mIsDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = mLastMotionX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mIsDragging = true;
			if (mIsDragging) {
				// Moving the finger left makes nDeltaX positive and raises scrollX toward the next
				// screen.
				int nDeltaX = (int) (mLastMotionX - ev.getX());
				mLastMotionX = ev.getX();
				// Example: 3 children at 720 px gives a maximum offset of 1440.
				int nMaxX = Math.max(0, (getChildCount() - 1) * getWidth());
				int nNewX = Math.max(0, Math.min(getScrollX() + nDeltaX, nMaxX));
				scrollTo(nNewX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float fVelocityX = mVelocityTracker.getXVelocity();
				// At least 1, so a zero width before layout cannot divide by zero.
				int nWidth = Math.max(1, getWidth());
				// Example at width 720, scrollX 1000: nearest (1000+360)/720 = 1, nStart = 1; a
				// fling right returns to 1, a fling left goes to 2, a slow release goes to 1.
				int nNearest = (getScrollX() + nWidth / 2) / nWidth;
				int nStart = getScrollX() / nWidth;
				if (fVelocityX > SNAP_VELOCITY)
					setCurrentScreen(nStart, true);
				else if (fVelocityX < -SNAP_VELOCITY)
					setCurrentScreen(nStart + 1, true);
				else
					setCurrentScreen(nNearest, true);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag slides back to the screen last chosen.
			if (mIsDragging)
				setCurrentScreen(mCurrentScreen, true);
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		mIsDragging = false;
		if (mVelocityTracker != null) {
			// Recycled after each gesture; the next event obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
