/*
 * Shows the real-time position layout with a back button and keeps it scaled to the screen.
 * setContentView has to come first, because initControl and initResolution both look up views in
 * that layout. On each layout pass the listener compares getScreenSize with the inherited mScrSize
 * and gives a changed size to ResolutionSet for the parent_layout tree.
 */
package com.cyrelio.hzpinche;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyrelio.Utils.ResolutionSet;

/**
 * The other party's real-time position. A shell for now: only its title and a back button;
 * the layout is scaled to the screen size.
 */
public class RealTimePosActivity extends SuperActivity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_realtime_pos);
        
        initControl();
        initResolution();
    }
    
    private void initControl()
    {
    	// Without btn_back in the layout, findViewById returns null and setting the click listener
    	// throws.
    	ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
     	
			@Override
			public void onClick(View arg0) {
				RealTimePosActivity.this.finish();
			}
		});
    }
    
    private void initResolution()
    {
    	final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
    	// Rescales the layout on the first layout pass and again whenever the screen size changes.
    	// Passes with an unchanged size do nothing.
    	parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(
         	    new ViewTreeObserver.OnGlobalLayoutListener() {
         	        @Override
         	        public void onGlobalLayout() {
         	        	Point ptTemp = RealTimePosActivity.this.getScreenSize();
         			boolean bNeedUpdate = false;
         			// mScrSize is 0 by 0 until the first pass stores a size, so that pass always
         			// rescales. For example, 0x0 then 1080x1920 rescales, and a later identical
         			// 1080x1920 is skipped.
         			if (mScrSize.x == 0 && mScrSize.y == 0) {
         				mScrSize = ptTemp;
         				bNeedUpdate = true;
         			} else if (mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
         				mScrSize = ptTemp;
         				bNeedUpdate = true;
         			}
         			
         			if (bNeedUpdate) {
         				// onGlobalLayout runs on the UI thread, so runOnUiThread runs this at
         				// once, and mScrSize already holds the new size.
         				runOnUiThread(new Runnable() {
         					public void run() {
         						ResolutionSet.instance.iterateChild(RealTimePosActivity.this.findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
         					}
         				});
         			}
         	        }
         	    });
    }
}
