/*
 * Tests WithdrawLogsActivity, the list of a user's withdrawal records in a PullToRefreshListView.
 * open signs in and waits for the first page. pull imitates a finger drag with touch events: down
 * at the top reloads the first page, and up at the end loads the next one. awaitRows then waits
 * for the new count and checks that no record appears twice. row scrolls a record into view before
 * reading it, since only visible rows have views. User 2 has 12 records in pages of 10, and user 1
 * has a single pending record, id 13.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelio.DataClasses.STWithdrawLog;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WithdrawLogsActivityTest extends AppHarness {
	/**
	 * Set by open; every helper works on the list of the screen opened last.
	 */
	private PullToRefreshListView recordList;

	private WithdrawLogsActivity open(long user, int rows) {
		signIn(user, "李四", 1, 1, "浙A12345");
		WithdrawLogsActivity a = Robolectric.buildActivity(WithdrawLogsActivity.class).setup().get();
		recordList = a.findViewById(R.id.recordList);
		awaitRows(rows);
		return a;
	}

	private ListView list() {
		return recordList.getRefreshableView();
	}

	/** Waits for the list to hold this many records, each listed once, and the pull to close. */
	private void awaitRows(int rows) {
		// Waiting on isRefreshing as well ensures the pull has finished, not just that an older
		// count happens to match.
		await(rows + " records", () -> list().getCount() == rows && !recordList.isRefreshing());
		Set<Long> uids = new HashSet<Long>();
		for (int i = 0; i < rows; i++)
			uids.add(((STWithdrawLog) list().getItemAtPosition(i)).uid);
		// A record listed twice would collapse in the set, so a smaller size reveals duplicates.
		assertEquals(rows, uids.size());
	}

	/** Scrolls to the row; its time, amount, state and whether it offers cancelling. */
	private String row(int i) {
		scrollTo(i);
		// getChildAt counts from the first visible row, so the position is made relative. For
		// example, row 11 with row 4 first visible is child 7.
		View v = list().getChildAt(i - list().getFirstVisiblePosition());
		return text(v, R.id.lblTime) + " " + text(v, R.id.lblMoney) + " " + text(v, R.id.lblStatus)
				+ (v.findViewById(R.id.btnOper).getVisibility() == View.VISIBLE ? " 取消" : "");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void scrollTo(int i) {
		list().setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls to the top (dy > 0) or end and drags the list by dy px, then lets go. */
	private void pull(int dy, int rowsAfter) {
		// A downward drag refreshes only at the list's top, and an upward drag loads more only at
		// its end.
		scrollTo(dy > 0 ? 0 : list().getCount() - 1);
		long t = SystemClock.uptimeMillis();
		float x = recordList.getWidth() / 2f, y = recordList.getHeight() / 2f;
		recordList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			recordList.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
		recordList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
		awaitRows(rowsAfter);
	}

	@Test
	public void listsRecordsPagesOnAndCancelsAPendingOne() {
		open(2, 10);
		// Records are newest first, and only a pending record shows the cancel button.
		assertEquals("2015-02-12 10:00:00 120.00 等待处理 取消", row(0));
		assertEquals("2015-02-10 10:00:00 100.00 提现成功", row(2));
		list().getChildAt(0).findViewById(R.id.btnOper).performClick();
		await("the cancel", () -> "操作成功".equals(toastText()));
		assertEquals("2015-02-12 10:00:00 120.00 已取消", row(0));

		// The reload keeps 10 rows and brings the cancelled state back from the server.
		pull(400, 10);
		assertEquals("2015-02-12 10:00:00 120.00 已取消", row(0));
		assertEquals("2015-02-11 10:00:00 110.00 等待处理 取消", row(1));
		// Loading more adds the last 2 of the 12 records, with the oldest at row 11.
		pull(-400, 12);
		assertEquals("2015-02-01 10:00:00 10.00 提现成功", row(11));
	}

	@Test
	public void pagesOnOnlyAfterAFullPageAndListsNoRecordTwice() throws Exception {
		open(2, 10);
		pull(-400, 12);
		// A second pull up after the short page still leaves 12 rows with none twice, and a
		// refresh then returns to 10.
		pull(-400, 12);
		pull(400, 10);
		pull(-400, 12);

		// A short page is asked for again: a record cancelled elsewhere meanwhile is refused here,
		// and the next pull up shows its new state in place.
		open(1, 1);
		assertEquals("2015-02-20 15:00:00 50.00 等待处理 取消", row(0));
		// The record is cancelled on the server directly, so the row still shows it as pending
		// with the button.
		assertEquals(0, post("cancelWithdraw", "userid", 1, "withdrawid", 13).getInt("retcode"));
		list().getChildAt(0).findViewById(R.id.btnOper).performClick();
		await("the refusal", () -> "只能取消等待处理的提现".equals(toastText()));
		assertEquals("2015-02-20 15:00:00 50.00 等待处理 取消", row(0));
		// The count stays at 1 after the pull: the record's new state replaces it in place rather
		// than being added.
		pull(-400, 1);
		assertEquals("2015-02-20 15:00:00 50.00 已取消", row(0));
	}
}
