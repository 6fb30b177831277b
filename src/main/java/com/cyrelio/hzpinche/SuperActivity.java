/*
 * Every screen extends this class to share three things. The first is mScrSize, which the
 * subclasses' layout listeners compare with getScreenSize before rescaling. The second is one
 * progress dialog that startProgress builds and stopProgress tears down. The third is the open and
 * close slides, chosen from the ANIM_DIRECTION extra of the intent that started the screen.
 * onDestroy always closes the dialog before the activity goes away.
 */
package com.cyrelio.hzpinche;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.cyrelio.Misc.Global;

/**
 * Base of every screen: the measured screen size, one progress dialog, and the slide played when
 * the screen opens and finishes, chosen by the intent's Global.ANIM_DIRECTION() extra.
 */
public class SuperActivity extends Activity {
	/** The screen size the layout was last scaled for; 0,0 until the first layout pass. */
	protected Point mScrSize = new Point(0, 0);

	/**
	 * Null when no dialog is up. Each startProgress builds a fresh Dialog, and stopProgress drops
	 * the reference.
	 */
	private Dialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cover from the right: this screen slides in from the right over the old one; cover
		// from the left: it slides in from the left.
		int nDirection = getIntent().getIntExtra(Global.ANIM_DIRECTION(), 0);
		// A missing extra reads as 0. When 0 matches neither constant, no override is made and the
		// system's default transition plays.
		if (nDirection == Global.ANIM_COVER_FROM_RIGHT())
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		else if (nDirection == Global.ANIM_COVER_FROM_LEFT())
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still showing so it is not left attached to a destroyed activity.
		stopProgress();
		super.onDestroy();
	}

	/**
	 * Leaves the way opposite to the intent's direction: a screen that came in from the right goes
	 * out to the right. A screen that set its own intent to cover-from-left before opening the
	 * next one goes out to the left, under the new screen.
	 */
	@Override
	public void finish() {
		// The transition is set after super.finish because overridePendingTransition applies to
		// the finish just requested.
		super.finish();

		int nDirection = getIntent().getIntExtra(Global.ANIM_DIRECTION(), 0);
		if (nDirection == Global.ANIM_COVER_FROM_RIGHT())
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		else if (nDirection == Global.ANIM_COVER_FROM_LEFT())
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	public void finishWithAnimation() {
		finish();
	}

	public Point getScreenSize() {
		Point pt = new Point();
		// Fills a new Point with the default display's size in pixels on every call.
		getWindowManager().getDefaultDisplay().getSize(pt);
		return pt;
	}

	/** Shows the progress dialog (dlg_progressor); a second call while it shows does nothing. */
	public void startProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			return;

		mProgressDialog = new Dialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog.setContentView(R.layout.dlg_progressor);
		mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The back key does not dismiss it. In the shown code only stopProgress does, and
		// onDestroy calls it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/** Dismisses the progress dialog; does nothing when none is shown. */
	public void stopProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		// Cleared even when the dialog was never shown or is already gone, so the next
		// startProgress always builds a new one.
		mProgressDialog = null;
	}
}
