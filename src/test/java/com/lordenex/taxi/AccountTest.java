/*
 * Robolectric tests that drive the login, registration, password-reset and profile screens by
 * pressing their labelled buttons against the local TaxiServer. They then check the toasts and
 * dialogs shown, the accounts the server holds and the awztaxi preferences. Verification codes
 * come from the SMS the app sends, read by smsCode. assertOpensMain counts a login as successful
 * when the screen finishes and Main is started.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

/** The account jobs: register, log in (and auto-login), reset the password, view and edit the profile. */
public class AccountTest extends AppTest {
	/**
	 * The number most tests register or log in with; the other numbers act as a referrer or as bad
	 * input.
	 */
	static final String MOB = "13800000001";

	@Test
	public void registerWithSmsCodeThenLogIn() {
		// The referrer must already exist so the registration can credit it with the referral
		// points checked below.
		account("13800000002", "x");
		Login login = start(Login.class, launch());
		press(login, "注册");
		Reg reg = next(login, Reg.class);
		type(reg, R.id.login_user_edit, MOB);
		type(reg, R.id.yanzheng, smsCode(reg));
		type(reg, R.id.login_passwd_edit, "pw1");
		type(reg, R.id.login_passwd2_edit, "pw1");
		type(reg, R.id.Introducer_edit, "13800000002");
		press(reg, "注册");
		// Registration is answered off the main thread, so the test runs the looper until the
		// success toast appears.
		waitFor(() -> "注册成功！请用刚才注册的账号密码登陆".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("pw1", server.accounts.get(MOB).password);
		assertEquals(TaxiServer.REFERRAL_POINTS, server.accounts.get("13800000002").points);

		press(reg, "登录");
		Login again = next(reg, Login.class);
		assertOpensMain(again);
		// Logging in from the registration screen stores the user name in awztaxi, just as a
		// direct login does.
		assertEquals(MOB, prefs("awztaxi").getString("mUser", null));
	}

	@Test
	public void registerChecks() {
		// The number is already registered, and each step below fixes exactly one fault so the
		// next check in the chain is reached.
		account(MOB, "old");
		Login login = start(Login.class, launch());
		press(login, "注册");
		Reg reg = next(login, Reg.class);
		press(reg, "注册");
		assertEquals("帐号或者密码、验证码不能为空，请输入后再注册！", message());
		// Nine digits, so the number check fails once the code and passwords pass.
		type(reg, R.id.login_user_edit, "138000000");
		type(reg, R.id.yanzheng, "1");
		type(reg, R.id.login_passwd_edit, "a");
		type(reg, R.id.login_passwd2_edit, "b");
		press(reg, "注册");
		assertEquals("两次输入的密码不一致！", message());
		type(reg, R.id.login_passwd2_edit, "a");
		press(reg, "注册");
		assertEquals("验证码错误！\n请正确输入本机号码并获取验证码后再注册！", message());
		type(reg, R.id.yanzheng, smsCode(reg));
		press(reg, "注册");
		assertEquals("手机号码有误！\n如果不是本机号码将不能呼叫出租车。", message());
		type(reg, R.id.login_user_edit, "13800000003");
		type(reg, R.id.Introducer_edit, "13800000003");
		press(reg, "注册");
		assertEquals("推荐人不能填写自己", message());
		// None of the refused attempts reached the server; only the account made at the start
		// exists.
		assertEquals(1, server.accounts.size());

		type(reg, R.id.login_user_edit, MOB);
		type(reg, R.id.Introducer_edit, "");
		press(reg, "注册");
		// The server refuses the duplicate, so the old password survives.
		waitFor(() -> ("号码" + MOB + "已经注册过").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("old", server.accounts.get(MOB).password);
		press(reg, "返回");
		assertTrue(reg.isFinishing());
		next(reg, Login.class);
	}

	@Test
	public void logInThenAutoLoginOnNextStart() {
		account(MOB, "pw");
		Login login = start(Login.class, launch());
		type(login, R.id.login_user_edit, MOB);
		type(login, R.id.login_passwd_edit, "pw");
		press(login, "登录");
		assertOpensMain(login);
		assertEquals(MOB, CARURL.USER);
		SharedPreferences p = prefs("awztaxi");
		assertEquals(MOB, p.getString("mUser", null));
		assertEquals("pw", p.getString("mPassword", null));
		// Both flags are on without touching a checkbox, which is why the next launch skips the
		// form and opens Main directly.
		assertTrue(p.getBoolean("SaveUser", false) && p.getBoolean("AutoLogin", false));

		Login next = start(Login.class, launch());
		assertOpensMain(next);
	}

	@Test
	public void logInWithoutSavingPasswordNeitherStoresItNorAutoLogs() {
		account(MOB, "pw");
		Login login = start(Login.class, launch());
		type(login, R.id.login_user_edit, MOB);
		type(login, R.id.login_passwd_edit, "pw");
		// Clicking the checkbox turns saving off. Auto-login stays set, but with no stored
		// password the next launch only fills in the number.
		click(login, R.id.checkBoxSaveUser);
		press(login, "登录");
		assertOpensMain(login);
		assertEquals("", prefs("awztaxi").getString("mPassword", null));
		assertTrue(prefs("awztaxi").getBoolean("AutoLogin", false));

		Login next = start(Login.class, launch());
		assertEquals(MOB, text(next, R.id.login_user_edit));
		assertFalse(next.isFinishing());
		assertNull(nextStarted(next));
		assertFalse(dialog().isShowing());	// no "登录错误" for the password that was not saved
	}

	@Test
	public void logInFailures() {
		account(MOB, "pw");
		Login login = start(Login.class, launch());
		// Empty fields fail at once with the error dialog; the wrong password below needs the
		// server's answer and therefore a wait.
		press(login, "登录");
		assertEquals("登录错误", title());
		assertEquals("登录失败！可能是帐号或者密码不正确、网络连接不稳定，请检查后再登录！", message());

		type(login, R.id.login_user_edit, MOB);
		type(login, R.id.login_passwd_edit, "wrong");
		press(login, "登录");
		waitFor(() -> "登录失败".equals(title()));
		assertEquals("登录失败！请检查账号或密码是否正确", message());
		assertFalse(login.isFinishing());
		// A failed login stores nothing.
		assertNull(prefs("awztaxi").getString("mUser", null));
	}

	@Test
	public void resetPasswordThenOldFailsAndNewLogsIn() {
		account(MOB, "old");
		Login login = start(Login.class, launch());
		press(login, "找回密码");
		ResetPsw reset = next(login, ResetPsw.class);
		type(reset, R.id.login_user_edit, MOB);
		type(reset, R.id.yanzheng, smsCode(reset));
		type(reset, R.id.login_passwd_edit, "new");
		type(reset, R.id.login_passwd2_edit, "new");
		press(reset, "重置");
		waitFor(() -> "密码已初始化为您刚才修改的密码,请用您的账号及新密码登陆".equals(ShadowToast.getTextOfLatestToast()));

		// A fresh login screen confirms that the old password is rejected after the reset.
		Login old = start(Login.class, launch());
		type(old, R.id.login_user_edit, MOB);
		type(old, R.id.login_passwd_edit, "old");
		press(old, "登录");
		waitFor(() -> "登录失败".equals(title()));

		// The login screen reached from the reset opens Main without any typing in this test.
		press(reset, "登录");
		Login again = next(reset, Login.class);
		assertOpensMain(again);
	}

	@Test
	public void resetRefusesUnknownNumber() {
		Login login = start(Login.class, launch());
		press(login, "找回密码");
		ResetPsw reset = next(login, ResetPsw.class);
		type(reset, R.id.login_user_edit, MOB);
		type(reset, R.id.yanzheng, smsCode(reset));
		type(reset, R.id.login_passwd_edit, "new");
		type(reset, R.id.login_passwd2_edit, "new");
		press(reset, "重置");
		waitFor(() -> ("号码" + MOB + "不存在").equals(ShadowToast.getTextOfLatestToast()));
		// Nothing is created on the server for an unknown number.
		assertTrue(server.accounts.isEmpty());
		press(reset, "返回");
		assertTrue(reset.isFinishing());
		next(reset, Login.class);
	}

	@Test
	public void viewAndEditProfile() {
		account(MOB, "pw");
		// Seeds the stored credentials the profile screens read, as a login would leave them.
		prefs("awztaxi").edit().putString("mUser", MOB).putString("mPassword", "pw").commit();
		EActivity more = start(EActivity.class, intent(EActivity.class));
		press(more, "个人信息");
		User_Info info = next(more, User_Info.class);
		assertEquals("爱打的", text(info, R.id.nicheng));
		assertEquals(MOB, text(info, R.id.mob));
		assertEquals("日照", text(info, R.id.area));

		press(info, "编辑");
		User_Info_Edit edit = next(info, User_Info_Edit.class);
		// The edit screen fills in the password from the stored credentials.
		assertEquals("pw", text(edit, R.id.mima));
		type(edit, R.id.nicheng, "小王");
		type(edit, R.id.area, "青岛");
		type(edit, R.id.qianming, "你好");
		type(edit, R.id.mob, "13900000009");
		type(edit, R.id.mima, "pw2");
		type(edit, R.id.mima2, "pw2");
		press(edit, "保存");
		assertEquals("个人信息已保存到服务器,本地配置信息已更新", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		TaxiServer.Account a = server.accounts.get(MOB);
		// The server account and the local prefs must both carry all five edited fields.
		assertEquals("小王 青岛 你好 13900000009 pw2", String.join(" ", a.nicheng, a.area, a.qianming, a.profileMob, a.password));
		SharedPreferences p = prefs("awztaxi");
		assertEquals("小王 青岛 你好 13900000009 pw2", String.join(" ", p.getString("Nicheng", null), p.getString("Area", null),
			p.getString("Qianming", null), p.getString("Mob", null), p.getString("mPassword", null)));

		press(more, "个人信息");
		assertEquals("13900000009", text(next(more, User_Info.class), R.id.mob));
		// Server and prefs now both hold pw2, so a relaunch still logs in automatically.
		Login login = start(Login.class, launch());
		assertOpensMain(login);
	}

	@Test
	public void editProfileRefusesDifferentPasswords() {
		account(MOB, "pw");
		prefs("awztaxi").edit().putString("mUser", MOB).putString("mPassword", "pw").commit();
		EActivity more = start(EActivity.class, intent(EActivity.class));
		press(more, "个人信息");
		User_Info info = next(more, User_Info.class);
		press(info, "编辑");
		User_Info_Edit edit = next(info, User_Info_Edit.class);
		type(edit, R.id.nicheng, "小王");
		type(edit, R.id.mima, "pw2");
		type(edit, R.id.mima2, "pw3");
		// Mismatched passwords are refused before anything is sent, so the server and prefs keep
		// their old values.
		press(edit, "确定");
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("pw", server.accounts.get(MOB).password);
		assertEquals("", server.accounts.get(MOB).nicheng);
		assertNull(prefs("awztaxi").getString("Nicheng", null));
	}

	/** Asks for the verification code and reads it from the SMS the phone sent to the number typed. */
	static String smsCode(Activity a) {
		press(a, "获取验证码");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(text(a, R.id.login_user_edit), sms.getDestinationAddress());
		// Strips the fixed message prefix, leaving the code the app generated.
		return sms.getText().replace("【爱打的】您的验证码为", "");
	}

	/** The login goes through: the screen closes and Main opens. */
	static void assertOpensMain(Login login) {
		// Login is answered off the main thread, so the test waits for the screen to finish before
		// reading the intent it started.
		waitFor(login::isFinishing);
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
