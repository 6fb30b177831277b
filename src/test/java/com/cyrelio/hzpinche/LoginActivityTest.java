/*
 * Tests the login screen against the stub's seed users. A correct login stores the user's fields
 * in Global and opens the main menu. Empty fields are refused before any request, a wrong password
 * shows the server's message, and a user already stored skips the form.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cyrelio.Misc.Global;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppHarness {
	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void login(LoginActivity a, String name, String pwd) {
		((EditText) a.findViewById(R.id.txtLoginName)).setText(name);
		((EditText) a.findViewById(R.id.txtPassword)).setText(pwd);
		a.findViewById(R.id.btnLogin).performClick();
	}

	/** A right login stores the user and opens the main menu. */
	@Test
	public void loginStoresUserAndOpensMainMenu() {
		LoginActivity a = open();
		login(a, "lisi", "123456");
		// The main menu starts after the server's reply, which arrives from another thread.
		await("main menu", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainMenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The stored values come from the server's record of this seed user.
		assertEquals(2, Global.loadUserID(app()));
		assertEquals("李四", Global.loadUserName(app()));
		assertEquals(Global.IDENTIFY_DRIVER(), Global.loadIdentify(app()));
		assertEquals("浙A12345", Global.loadCarno(app()));
		assertEquals(1, Global.loadVerifyFlag(app()));
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() {
		LoginActivity a = open();
		login(a, "", "123456");
		// Both empty-field toasts appear at once, since no request is sent for them.
		assertEquals(app().getString(R.string.STR_LOGIN_USERNAME_CANNOT_EMPTY), toastText());
		login(a, "lisi", "");
		assertEquals(app().getString(R.string.STR_LOGIN_PASSWORD_CANNOT_EMPTY), toastText());
		login(a, "lisi", "654321");
		await("server's message", () -> "用户名或密码错误".equals(toastText()));
		assertNull(shadowOf(a).getNextStartedActivity());
		// 0 means that no user is stored: the refusal stores nothing.
		assertEquals(0, Global.loadUserID(app()));
	}

	@Test
	public void storedUserGoesStraightToMainMenu() {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		LoginActivity a = open();
		// No wait is needed: with a stored user the main menu is started during setup.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
