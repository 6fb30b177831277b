/*
 * One shared instance holds two ratios set by iterateChild, which then walks the view tree depth
 * first through scaleView. Each dimension passes through original, which on first visit records
 * the value as it stands and later returns the recorded one, so repeated calls with new screen
 * sizes never compound. Example: on 1080 x 1920 the width ratio is 1.40625, the height ratio 1.5
 * and getPro 1.40625.
 */
package com.cyrelio.Utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelio.hzpinche.R;

/**
 * Scales layouts drawn for a 768 x 1280 px design screen to the real screen. Widths, left/right
 * margins and paddings follow the width ratio, heights and top/bottom ones the height ratio, text
 * sizes the smaller of the two. The unscaled values are kept as string tags under the
 * R.string.TAG_KEY_* keys, so scaling the same view again starts from them.
 */
public class ResolutionSet {
	public static final int DESIGN_WIDTH = 768;
	public static final int DESIGN_HEIGHT = 1280;

	/**
	 * Shared by all callers, so the last iterateChild's screen size sets the ratios everyone
	 * reads.
	 */
	public static ResolutionSet instance = new ResolutionSet();

	private float fXPro = 1;
	private float fYPro = 1;

	/** The uniform scale factor: the smaller of the width and height ratios. */
	public float getPro() {
		return Math.min(fXPro, fYPro);
	}

	/** The width ratio: real screen width / design width. */
	public float getXPro() {
		return fXPro;
	}

	/**
	 * Scales view and, if it is a group, all views below it, for a screen of scrW x scrH px. A
	 * size not yet measured (0) leaves everything as it is.
	 */
	public void iterateChild(View view, int scrW, int scrH) {
		if (scrW <= 0 || scrH <= 0)
			return;
		fXPro = (float) scrW / DESIGN_WIDTH;
		fYPro = (float) scrH / DESIGN_HEIGHT;
		scaleView(view);
	}

	private void scaleView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			int nWidth = original(view, R.string.TAG_KEY_WIDTH, params.width);
			int nHeight = original(view, R.string.TAG_KEY_HEIGHT, params.height);
			// Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 pass
			// unchanged; 200 px at 1.40625 becomes 281.
			if (nWidth > 0)
				params.width = (int) (nWidth * fXPro);
			if (nHeight > 0)
				params.height = (int) (nHeight * fYPro);

			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.leftMargin = (int) (original(view, R.string.TAG_KEY_MARGINLEFT, margins.leftMargin) * fXPro);
				margins.topMargin = (int) (original(view, R.string.TAG_KEY_MARGINTOP, margins.topMargin) * fYPro);
				margins.rightMargin = (int) (original(view, R.string.TAG_KEY_MARGINRIGHT, margins.rightMargin) * fXPro);
				margins.bottomMargin = (int) (original(view, R.string.TAG_KEY_MARGINBOTTOM, margins.bottomMargin) * fYPro);
			}
			view.setLayoutParams(params);
		}

		view.setMinimumWidth((int) (original(view, R.string.TAG_KEY_MINWIDTH, view.getMinimumWidth()) * fXPro));
		view.setMinimumHeight((int) (original(view, R.string.TAG_KEY_MINHEIGHT, view.getMinimumHeight()) * fYPro));

		view.setPadding(
				(int) (original(view, R.string.TAG_KEY_PADDINGLEFT, view.getPaddingLeft()) * fXPro),
				(int) (original(view, R.string.TAG_KEY_PADDINGTOP, view.getPaddingTop()) * fYPro),
				(int) (original(view, R.string.TAG_KEY_PADDINGRIGHT, view.getPaddingRight()) * fXPro),
				(int) (original(view, R.string.TAG_KEY_PADDINGBOTTOM, view.getPaddingBottom()) * fYPro));

		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Object tag = textView.getTag(R.string.TAG_KEY_FONTSIZE);
			float fSize;
			if (tag == null) {
				fSize = textView.getTextSize();
				// getTextSize is in px, hence the px unit below, so sp scaling is not applied
				// twice.
				textView.setTag(R.string.TAG_KEY_FONTSIZE, "" + fSize);
			} else {
				fSize = Float.parseFloat(tag.toString());
			}
			// Example: 30 px × 1.40625 gives 42.1875 px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize * getPro());
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Only children present now are scaled; views added later need another call.
			for (int i = 0; i < group.getChildCount(); i++)
				scaleView(group.getChildAt(i));
		}
	}

	/** The unscaled value kept under key; the first time, the current value is kept and returned. */
	private int original(View view, int key, int current) {
		Object tag = view.getTag(key);
		if (tag == null) {
			// Kept as a string and parsed back on later visits.
			view.setTag(key, "" + current);
			return current;
		}
		return Integer.parseInt(tag.toString());
	}
}
