/*
 * Opens NoticeActiivty and SearchPosActivity in turn. Each must show its parent layout and a title
 * bar scaled to the screen, and btn_back must finish it.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SimpleScreensTest extends AppHarness {
	@Test
	public void noticeAndPositionScreensOpenAndGoBack() {
		for (Class<? extends Activity> screen : java.util.List.of(NoticeActiivty.class, SearchPosActivity.class)) {
			SuperActivity a = (SuperActivity) Robolectric.buildActivity(screen).setup().get();
			// Idling the main looper runs the pending work so the views are laid out before their
			// heights are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.findViewById(R.id.parent_layout).isShown());
			// Scaled from the 1280 px high design to the screen.
			assertEquals((int) (96 * (float) a.getScreenSize().y / 1280), a.findViewById(R.id.title_layout).getHeight());
			assertFalse(a.isFinishing());
			a.findViewById(R.id.btn_back).performClick();
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}
}
