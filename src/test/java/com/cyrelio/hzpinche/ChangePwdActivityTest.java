/*
 * Checks the password change screen for user 1 against the stub server. It covers the local checks
 * on the three fields, the request sent once they pass, and how the screen treats the server's
 * answer. After a change, logins posted to the stub show which password the server now accepts.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChangePwdActivityTest extends AppHarness {
	private ChangePwdActivity open() {
		// Id 1 is the seeded user whose login appears below, with seed password 123456.
		signIn(1, "张三", 2, 1, "");
		return Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
	}

	private static void confirm(ChangePwdActivity a, String origin, String pwd, String again) {
		((EditText) a.findViewById(R.id.txtOriginPwd)).setText(origin);
		((EditText) a.findViewById(R.id.txtNewPwd)).setText(pwd);
		((EditText) a.findViewById(R.id.txtConfirmPwd)).setText(again);
		// The local checks answer at once with a toast, so callers read toastText right after this
		// click without waiting.
		a.findViewById(R.id.btnConfirm).performClick();
	}

	@Test
	public void changesThePasswordAndCloses() throws Exception {
		ChangePwdActivity a = open();
		confirm(a, "123456", "654321", "654321");
		await("the screen to close", a::isFinishing);
		assertEquals("密码修改成功", toastText());
		// Retcode 0 for the new password and -1 for the old one show that the server stored the
		// change.
		assertEquals(0, post("login", "username", "zhangsan", "password", "654321").getInt("retcode"));
		assertEquals(-1, post("login", "username", "zhangsan", "password", "123456").getInt("retcode"));
	}

	@Test
	public void checksTheFieldsThenShowsTheServersRefusal() throws Exception {
		ChangePwdActivity a = open();
		EditText origin = a.findViewById(R.id.txtOriginPwd), pwd = a.findViewById(R.id.txtNewPwd);
		// An empty new password is refused even when the old one is filled, and focus moves to the
		// new password field.
		confirm(a, "123456", "", "");
		assertEquals("新密码不能为空", toastText());
		assertTrue(pwd.hasFocus());
		confirm(a, "", "654321", "654321");
		assertEquals("原密码不能为空", toastText());
		assertTrue(origin.hasFocus());
		// An empty confirmation counts as a mismatch, not as an empty field.
		confirm(a, "123456", "654321", "");
		assertEquals("两次输入的密码不一致", toastText());
		confirm(a, "123456", "654321", "65432");
		assertEquals("两次输入的密码不一致", toastText());
		assertTrue(pwd.hasFocus());
		// The progress dialog appears only with a request, so no dialog at all means that nothing
		// was sent.
		assertNull("no request while a check fails", ShadowDialog.getLatestDialog());

		// Spaces are not empty: they go to the server, which refuses them as the old password.
		confirm(a, "  ", "654321", "654321");
		await("the server's refusal", () -> "原密码错误".equals(toastText()));
		assertFalse(a.isFinishing());
		// The progress dialog is closed again once the refusal has come back.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, post("login", "username", "zhangsan", "password", "123456").getInt("retcode"));
	}
}
