/*
 * Robolectric tests of the orders screen for user 1 signed in as a passenger: the in-progress and
 * finished lists sit as screens 0 and 1 of a horizontal pager. Setup waits until both lists have
 * loaded, and every later check counts on those numbers. The tests then drive the screen through
 * tab clicks, swipes, a row's button and pull gestures, and read the results back from the pager's
 * scroll, the indicator's margin, the tab colours and the lists' counts. Each gesture is followed
 * by settle(), so queued main-thread work runs before anything is asserted.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshListView;
import com.cyrelio.Utils.HorizontalPager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The orders of zhangsan: 1012 in progress, eleven finished (a full page of ten, then one). */
public class MyOrdersActivityTest extends AppHarness {
	private MyOrdersActivity a;
	private HorizontalPager pager;

	@Before
	public void open() {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		a = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
		pager = a.findViewById(R.id.hor_pager);
		// Ten finished rows is a full first page, so a later pull up on the finished list must
		// fetch a second page.
		await("both lists", () -> list(0).getCount() == 1 && list(1).getCount() == 10);
		settle();
	}

	/** The pulled list of screen 0 (in progress) or 1 (finished). */
	private PullToRefreshListView pull(int screen) {
		// The cast relies on every pager child being a pull-to-refresh list, in the same order as
		// the screens.
		return (PullToRefreshListView) pager.getChildAt(screen);
	}

	private ListView list(int screen) {
		return pull(screen).getRefreshableView();
	}

	private static void settle() {
		// Runs main-looper tasks that fall due within 600 ms of fake time, so pending scrolls and
		// list updates finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A finger moving from (x0, y0) to (x1, y1) on the view in 5 steps of 10 ms. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share down time t; the moves come at t+10 to t+50 and the release at t+60.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Each step covers a fifth of the way, so a drag from x 100 to 20 passes 84, 68, 52, 36
		// and ends at 20.
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Pulls the list at its bottom (up) or top (down) and waits for the reply. */
	private void pullList(int screen, boolean up) {
		PullToRefreshListView v = pull(screen);
		// The list is first put at its last row (up) or first row (down), so the drag starts a
		// pull instead of scrolling the rows.
		list(screen).setSelection(up ? list(screen).getCount() - 1 : 0);
		settle();
		float h = v.getHeight();
		// Pulling up moves the finger from 10 px above the bottom to 10 px below the top; pulling
		// down does the reverse.
		drag(v, 50, up ? h - 10 : 10, 50, up ? 10 : h - 10);
		// This is checked at once after the gesture, before any reply, so a gesture that missed
		// fails here and not in the wait.
		assertTrue("the pull started no refresh", v.isRefreshing());
		await("the reply", () -> !v.isRefreshing());
		settle();
	}

	private void assertScreen(int screen, int sel, int normal) {
		// The pager scrolls one full width per screen, so on a 480 px pager screen 1 sits at
		// scrollX 480.
		assertEquals(screen * pager.getWidth(), pager.getScrollX());
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) a.findViewById(R.id.indicator_layout).getLayoutParams();
		// The indicator slides by its own width per screen.
		assertEquals(screen * p.width, p.leftMargin);
		int color = a.getResources().getColor(R.color.NEWS_TITLE_SEL_COLOR);
		assertEquals(color, ((TextView) a.findViewById(sel)).getCurrentTextColor());
		assertNotEquals(color, ((TextView) a.findViewById(normal)).getCurrentTextColor());
	}

	@Test
	public void listsShownTabsSwitchAndItemOpensDetail() {
		View row = list(0).getChildAt(0);
		assertEquals("李四  男  35岁", text(row, R.id.lblDriverInfo));
		assertEquals("已成交", text(row, R.id.lblState));
		assertEquals("杭州-武林广场", text(row, R.id.lblStartPos));
		assertEquals("杭州-浙江大学紫金港校区", text(row, R.id.lblEndPos));

		a.findViewById(R.id.btn_finished).performClick();
		settle();
		assertScreen(1, R.id.txt_finished, R.id.txt_inproc);
		a.findViewById(R.id.btn_inproc).performClick();
		settle();
		assertScreen(0, R.id.txt_inproc, R.id.txt_finished);

		// The row is order 1012, so its button must start the detail screen with that id.
		row.findViewById(R.id.btn_item).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1012, i.getLongExtra("orderid", 0));
	}

	@Test
	public void swipeMovesBetweenListsWithTheIndicator() {
		int w = pager.getWidth();
		// A leftward drag across nearly the whole width turns to the finished list; the rightward
		// one returns.
		drag(pager, w - 20, 100, 20, 100);
		settle();
		assertScreen(1, R.id.txt_finished, R.id.txt_inproc);
		drag(pager, 20, 100, w - 20, 100);
		settle();
		assertScreen(0, R.id.txt_inproc, R.id.txt_finished);
	}

	@Test
	public void pullUpPagesOnlyAfterAFullPageAndPullDownReloads() throws Exception {
		// a short first page is asked for again: the new order comes, 1012 is not listed twice
		post("publishOrder", "userid", 1, "city", "杭州", "startaddr", "武林广场", "startlat", 30.2741, "startlng",
				120.1619, "endaddr", "杭州东站", "endlat", 30.2906, "endlng", 120.2127, "seats", 1, "price", 20);
		// With only one in-progress row the first page was short, so pulling up asks for page one
		// again; a count of 2 shows the new order arrived and 1012 is not listed twice.
		pullList(0, true);
		assertEquals(2, list(0).getCount());

		// after the full first page the next one comes
		pullList(1, true);
		// 10 + 1: the one remaining finished order is appended below the full first page.
		assertEquals(11, list(1).getCount());
		pullList(1, false);
		// Pulling down reloads only the first page, so the appended eleventh row is dropped.
		assertEquals(10, list(1).getCount());
	}
}
