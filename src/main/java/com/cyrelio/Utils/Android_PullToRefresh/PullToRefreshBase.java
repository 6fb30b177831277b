/*
 * Wraps a child view in a frame with two hidden labels and lets it be pulled away from either end.
 * Touches pass first through onInterceptTouchEvent, which watches the gesture and takes it over
 * once checkStartDrag sees a vertical pull toward an end the subclass reports as showing; after
 * that onTouchEvent moves the child with pullTo and, on release, calls startRefreshing or
 * resetPull. While mIsRefreshing is set both touch methods step aside until onRefreshComplete.
 * createRefreshableView runs from this constructor, before any subclass field initializers, so
 * implementations must not rely on their own fields.
 */
package com.cyrelio.Utils.Android_PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrelio.hzpinche.R;

/**
 * A view that can be pulled down at its top or up at its bottom to ask for a refresh. The wrapped
 * view (getRefreshableView) follows the finger and uncovers a label behind it; released past the
 * label's height, it stays open, the label reads "refreshing" and the OnRefreshListener is called
 * with getCurrentMode() telling which end was pulled. onRefreshComplete() closes it again.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	/**
	 * mMode holds one of these as the ends that may be pulled; mCurrentMode only ever holds
	 * PULL_FROM_START or PULL_FROM_END.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshBase refreshView);
	}

	/** The finger moves this many px for each px the view moves. */
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private TextView mHeaderLabel;
	private TextView mFooterLabel;

	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener mRefreshListener = null;

	private int mTouchSlop;
	/**
	 * Reset when a pull starts, so the pull distance counts from where the slop was crossed, not
	 * from the touch-down point.
	 */
	private float mInitialY;
	private float mInitialX;
	private boolean mIsBeingDragged = false;
	private boolean mIsRefreshing = false;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 16 dp in px: at density 2.0 that is 32 px above and below the text, and the label's full
		// height is the release threshold.
		int nPadding = (int) (16 * context.getResources().getDisplayMetrics().density);

		mHeaderLabel = new TextView(context);
		mHeaderLabel.setGravity(Gravity.CENTER);
		mHeaderLabel.setPadding(0, nPadding, 0, nPadding);
		mHeaderLabel.setVisibility(View.INVISIBLE);
		// The labels are added before the child, so the child draws on top and hides them until it
		// is translated away.
		addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

		mFooterLabel = new TextView(context);
		mFooterLabel.setGravity(Gravity.CENTER);
		mFooterLabel.setPadding(0, nPadding, 0, nPadding);
		mFooterLabel.setVisibility(View.INVISIBLE);
		addView(mFooterLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very top, so a downward pull starts a refresh. */
	protected abstract boolean isReadyForPullStart();

	/** True when the wrapped view shows its very end, so an upward pull starts a refresh. */
	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
		// BOTH and DISABLED fall back to PULL_FROM_START, so before any pull getCurrentMode reads
		// the start end.
		mCurrentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
	}

	public Mode getMode() {
		return mMode;
	}

	/** The end being (or last) pulled: PULL_FROM_START or PULL_FROM_END. */
	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	/** Closes the pulled-open view after a refresh. */
	public void onRefreshComplete() {
		// Until this runs, every touch is ignored; it may also be called from inside onRefresh,
		// which closes the view at once.
		mIsRefreshing = false;
		mIsBeingDragged = false;
		resetPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false hands every touch to the child while disabled or refreshing.
		if (mMode == Mode.DISABLED || mIsRefreshing)
			return false;

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mInitialX = ev.getX();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged)
				checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// True only after a pull has started; from then on this view takes the rest of the gesture
		// and the child receives ACTION_CANCEL.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mIsRefreshing)
			return false;

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mInitialX = ev.getX();
			// Claiming DOWN keeps the later events coming when no child consumed the touch, e.g.
			// on an empty list.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged)
				checkStartDrag(ev);
			if (mIsBeingDragged)
				pullTo(ev.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Example: with an 80 px label, a 200 px finger move gives a translation of 100,
				// so release refreshes; 150 px gives 75, so it closes.
				float fPull = Math.abs(mRefreshableView.getTranslationY());
				// A cancelled gesture never refreshes, however far it was pulled.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && fPull >= currentLabel().getHeight())
					startRefreshing();
				else
					resetPull();
			}
			return true;
		}
		return false;
	}

	/** Starts a pull when the finger moved vertically past the slop toward an end that is showing. */
	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		float dx = ev.getX() - mInitialX;
		// Example with a slop of 16: dy 20 and dx 25 is horizontal and ignored; dy 20 and dx 5 can
		// start a pull.
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx))
			return;

		// When the pulled end is not showing, no drag starts and later moves keep checking, still
		// measured from the down point.
		if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
		} else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
		} else {
			return;
		}
		mIsBeingDragged = true;
		mInitialY = ev.getY();
		// Stops scrolling parents, such as a HorizontalPager, from taking the gesture mid-pull.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		currentLabel().setVisibility(View.VISIBLE);
	}

	private void pullTo(float y) {
		// Moving back past the start clamps to 0 rather than pulling the other end.
		float fPull = (y - mInitialY) / FRICTION;
		if (mCurrentMode == Mode.PULL_FROM_START)
			fPull = Math.max(0, fPull);
		else
			fPull = Math.min(0, fPull);
		mRefreshableView.setTranslationY(fPull);

		boolean bPastThreshold = Math.abs(fPull) >= currentLabel().getHeight();
		if (mCurrentMode == Mode.PULL_FROM_START)
			mHeaderLabel.setText(bPastThreshold ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
		else
			mFooterLabel.setText(bPastThreshold ? R.string.pull_to_refresh_from_bottom_release_label : R.string.pull_to_refresh_from_bottom_pull_label);
	}

	private void startRefreshing() {
		mIsRefreshing = true;
		if (mCurrentMode == Mode.PULL_FROM_START) {
			mHeaderLabel.setText(R.string.pull_to_refresh_refreshing_label);
			// The child is held open at exactly the label's height, so the label stays fully in
			// view.
			mRefreshableView.setTranslationY(mHeaderLabel.getHeight());
		} else {
			mFooterLabel.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
			mRefreshableView.setTranslationY(-mFooterLabel.getHeight());
		}
		// The listener runs synchronously on the UI thread, inside ACTION_UP handling.
		if (mRefreshListener != null)
			mRefreshListener.onRefresh(this);
	}

	private void resetPull() {
		// Snaps back with no animation.
		mRefreshableView.setTranslationY(0);
		mHeaderLabel.setVisibility(View.INVISIBLE);
		mFooterLabel.setVisibility(View.INVISIBLE);
	}

	private TextView currentLabel() {
		return mCurrentMode == Mode.PULL_FROM_START ? mHeaderLabel : mFooterLabel;
	}
}
