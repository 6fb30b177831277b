/*
 * Tests the saved places screen, whose three slots (home, work and a common place) are filled from
 * the stub server's routes for user 1. A tap on a slot opens the place search, and the test
 * answers in its place; a long press asks whether to delete. After each change the screen reloads
 * from the server behind a progress dialog, so the helpers wait for that dialog to close before
 * checking. A second screen, or the route list the test posts for, shows what the server kept.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CommAddrActivityTest extends AppHarness {
	private CommAddrActivity open() {
		signIn(1, "张三", 2, 1, "");
		CommAddrActivity a = Robolectric.buildActivity(CommAddrActivity.class).setup().get();
		// The home slot is seeded, so a filled home label means the first load has arrived.
		await("the saved places", () -> !label(a, R.id.txt_home_addr).isEmpty());
		return a;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the slot's button and answers the place search as TextAddrSearchActivity does. */
	private static void pick(CommAddrActivity a, int button, int result, String name) {
		a.findViewById(button).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(TextAddrSearchActivity.class.getName(), search.getComponent().getClassName());
		// The search region is the stored city, which signIn sets.
		assertEquals("杭州", search.getStringExtra(TextAddrSearchActivity.IN_EXTRA_REGION));
		Intent data = new Intent().putExtra(TextAddrSearchActivity.OUT_EXTRA_PLACENAME, name)
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LATITUDE, 30.29)
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LONGITUDE, 120.21);
		// Delivered as the search's result, by the same path the host uses.
		shadowOf(a).receiveResult(search, result, data);
		if (result == Activity.RESULT_OK) {
			// On OK the label changes at once, before the reload finishes.
			assertEquals(name, label(a, button == R.id.btn_home ? R.id.txt_home_addr
					: button == R.id.btn_workshop ? R.id.txt_workshop_addr : R.id.txt_comm_addr));
			await("the reload", () -> !progress());
		}
	}

	/** Whether the progress dialog (the latest dialog, not a question) still shows. */
	private static boolean progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Question dialogs are excluded, so an open delete question does not count as a request in
		// progress.
		return d != null && d.isShowing() && !(d instanceof CommonAlertDialog);
	}

	/** Holds a finger on the view past the long-press time, then lifts it, as the host delivers it. */
	private static void longPress(View v) {
		long down = SystemClock.uptimeMillis();
		// Both events share one down time, which makes them a single gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Moves the looper clock 200 ms past the long-press timeout, so the view's delayed
		// long-press check fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void delete(CommAddrActivity a, int button, boolean yes) {
		longPress(a.findViewById(button));
		// The long press must not also count as a tap.
		assertNull("the long press opens no place search", shadowOf(a).getNextStartedActivity());
		assertEquals("确定要删除地址码？", dialogMessage());
		answerDialog(yes);
		await("the deletion", () -> !progress());
	}

	@Test
	public void loadsAddsAndDeletesPlaces() {
		CommAddrActivity a = open();
		assertEquals("西溪湿地", label(a, R.id.txt_home_addr));
		assertEquals("浙江大学紫金港校区", label(a, R.id.txt_workshop_addr));
		// The common slot starts empty on the server.
		assertEquals("", label(a, R.id.txt_comm_addr));
		pick(a, R.id.btn_comm_addr, Activity.RESULT_OK, "杭州东站");
		delete(a, R.id.btn_home, true);
		assertEquals("操作成功", toastText());
		assertEquals("", label(a, R.id.txt_home_addr));

		// A fresh screen loads from the server, so its labels show what was stored rather than
		// what the first screen drew.
		CommAddrActivity again = Robolectric.buildActivity(CommAddrActivity.class).setup().get();
		// Waits on the work slot, because home was deleted and stays empty.
		await("the saved places", () -> !label(again, R.id.txt_workshop_addr).isEmpty());
		assertEquals("", label(again, R.id.txt_home_addr));
		assertEquals("杭州东站", label(again, R.id.txt_comm_addr));
	}

	@Test
	public void updatesAFilledSlotAndAddsToAnEmptiedOne() throws Exception {
		CommAddrActivity a = open();
		// A cancelled search changes nothing.
		pick(a, R.id.btn_workshop, Activity.RESULT_CANCELED, "西湖");
		assertEquals("浙江大学紫金港校区", label(a, R.id.txt_workshop_addr));
		// Answering no keeps the place.
		delete(a, R.id.btn_workshop, false);
		assertEquals("浙江大学紫金港校区", label(a, R.id.txt_workshop_addr));

		// The work slot is updated, not added to: once deleted, no older work place is left.
		pick(a, R.id.btn_workshop, Activity.RESULT_OK, "西湖");
		delete(a, R.id.btn_workshop, true);
		// The home slot, once deleted, gets a new place.
		delete(a, R.id.btn_home, true);
		pick(a, R.id.btn_home, Activity.RESULT_OK, "武林广场");
		// Only the new home place remains: the work place was replaced in its route, so deleting
		// it left no other.
		assertEquals("[武林广场]", titles());

		// Deleted elsewhere meanwhile: the server's refusal is shown and the label stays.
		long uid = post("getDailyRoutes", "userid", 1, "type", 1).getJSONArray("retdata").getJSONObject(0).getLong("uid");
		// Deletes the route from outside, as another client would, while the screen still shows
		// it.
		post("deleteDailyRoute", "userid", 1, "routeid", uid);
		delete(a, R.id.btn_home, true);
		assertEquals("路线不存在", toastText());
		assertEquals("武林广场", label(a, R.id.txt_home_addr));
		// A new place for it is refused too: once reloaded, the slot shows nothing.
		pick(a, R.id.btn_home, Activity.RESULT_OK, "西湖");
		// The screen still refers to the deleted route, so the server refuses the update as well,
		// and the reload clears the label.
		assertEquals("", label(a, R.id.txt_home_addr));
		assertEquals("[]", titles());
	}

	private String titles() throws Exception {
		// Type -1 is used here to list the user's routes across all slots.
		JSONArray routes = post("getDailyRoutes", "userid", 1, "type", -1).getJSONArray("retdata");
		StringBuilder s = new StringBuilder();
		// Titles joined with commas: routes named a and b give "[a,b]", and no routes give "[]".
		for (int i = 0; i < routes.length(); i++)
			s.append(i == 0 ? "" : ",").append(routes.getJSONObject(i).getString("title"));
		return "[" + s + "]";
	}
}
