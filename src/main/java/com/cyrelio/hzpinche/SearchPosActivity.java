/*
 * Shows the act_searchpos screen, closes it on the back button, and rescales its layout to the
 * screen size once it is laid out.
 */
package com.cyrelio.hzpinche;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyrelio.Utils.ResolutionSet;

public class SearchPosActivity extends SuperActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_searchpos);
		
		initControl();
		// This runs after setContentView, so that parent_layout can be found.
		initResolution();
	}
	
	private void initControl() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The listener fires on every layout pass, but children are rescaled through ResolutionSet
	 * only on the first pass, while mScrSize is still 0,0, or when getScreenSize returns a size
	 * different from the stored one.
	 */
	private void initResolution() {
		final RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						Point ptTemp = getScreenSize();
						boolean bNeedUpdate = false;
						if (mScrSize.x == 0 && mScrSize.y == 0) {
							mScrSize = ptTemp;
							bNeedUpdate = true;
						} else if (mScrSize.x != ptTemp.x
								|| mScrSize.y != ptTemp.y) {
							mScrSize = ptTemp;
							bNeedUpdate = true;
						}
						if (bNeedUpdate) {
							runOnUiThread(new Runnable() {
								public void run() {
									ResolutionSet.instance.iterateChild(
											findViewById(R.id.parent_layout),
											mScrSize.x, mScrSize.y);
								}
							});
						}
					}
				});
	}
}
