/*
 * Tests the settings screen, login, the locate-and-search flow, leaving the app with a double
 * Back, and the main menu. They check results through the "awztaxi" and "jpush" SharedPreferences
 * files, through CARURL's static fields and through the toasts, intents and popups Robolectric
 * records. exitStatus lets a test observe System.exit: it installs a SecurityManager only for the
 * length of one call and then puts back the one that was there before.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (J25), About (J29) and leaving the app (J30).
 */
public class SettingsTest extends AppTest {
	/**
	 * One number serves as the stored user, the login account and CARURL.USER, so its first three
	 * digits, "138", are what CARURL.COM should become.
	 */
	static final String MOB = "13800000001";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static boolean pushStopped() {
		// This reads false while the key is absent, so tests clear "jpush" before they check it.
		return prefs("jpush").getBoolean("stopped", false);
	}

	/** Tab 5 ("more") as Main holds it, then its settings row. */
	static Sys_Setting openSettings() {
		EActivity more = start(EActivity.class, intent(EActivity.class));
		press(more, "系统设置");
		// The settings activity is built from whatever intent the settings row started.
		return start(Sys_Setting.class, nextStarted(more));
	}

	static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void settingsShowStoredValuesAndStoreEachChangeAtOnce() {
		prefs("awztaxi").edit().putBoolean("DisNearInfo", false).putBoolean("LocateToEnd", true)
				.putString("mUser", MOB).putString("mPassword", "pw").commit();
		Sys_Setting s = openSettings();
		// These four arrays run in parallel: index i gives the checkbox, its preference key, the
		// state it shows first and the toast after one click.
		int[] ids = { R.id.checkBox_save_info, R.id.checkBox_DisNearInfo_settings, R.id.checkBox_autologin_settings,
				R.id.checkBox_locate_go_settings, R.id.checkBox_gps_go_settings, R.id.checkBox_NewVerCheck };
		String[] keys = { "SaveUser", "DisNearInfo", "AutoLogin", "LocateToEnd", "GpsToEnd", "NewVerCheck" };
		// DisNearInfo (false) and LocateToEnd (true) come from the preferences written above. The
		// other four keys are never written, yet they are expected to show as ticked.
		boolean[] shown = { true, false, true, true, true, true };
		String[] toasts = { "已设置为[不保存登录信息]", "已设置为[弹出最近车辆提示],您可以在搜索结果页设置为不提示",
				"已设置为[不自动登录]", "已设置为[快速定位后不自动跳转到结果页]，您可以点击 找车按钮手动查找",
				"已设置为[GPS定位后不自动跳转到结果页]，您可以点击 找车按钮手动查找", "已设置为[不自动检测新版本]" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(keys[i], shown[i], box(s, ids[i]).isChecked());
			box(s, ids[i]).performClick();
			// The default passed here is the old state. If the click left the key unwritten, the
			// read returns shown[i] and the assertion fails, so this proves the click stored the
			// new value at once.
			assertEquals(keys[i], !shown[i], prefs("awztaxi").getBoolean(keys[i], shown[i]));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		press(s, "清除账号");
		// Clearing stores empty strings rather than removing the keys, so the null default never
		// comes back.
		assertEquals("", prefs("awztaxi").getString("mUser", null));
		assertEquals("", prefs("awztaxi").getString("mPassword", null));
		assertEquals("已清除登陆账号信息,您可以在登陆页设置为保存登录信息", ShadowToast.getTextOfLatestToast());
		CARURL.USER = MOB;// still logged in: the group chat goes on under this user
		start(Chat.class, intent(Chat.class));
		// Starting Chat with USER set to "13800000001" must leave COM as "138".
		assertEquals(MOB.substring(0, 3), CARURL.COM);
		press(s, "完成");
		assertTrue(s.isFinishing());
	}

	@Test
	public void loginFollowsAutoLoginAndSaveUser() {
		account(MOB, "pw");
		prefs("awztaxi").edit().putString("mUser", MOB).putString("mPassword", "pw").commit();
		Sys_Setting s = openSettings();
		// Both clicks untick boxes that start ticked, because neither AutoLogin nor SaveUser has
		// been written.
		box(s, R.id.checkBox_autologin_settings).performClick();
		box(s, R.id.checkBox_save_info).performClick();

		Login login = start(Login.class, launch());
		assertEquals(MOB, text(login, R.id.login_user_edit));
		assertFalse(box(login, R.id.checkBoxAutoLogin).isChecked());
		assertFalse(box(login, R.id.checkBoxSaveUser).isChecked());
		assertNull(ShadowDialog.getLatestDialog());
		// Auto-login is off, so no dialog and no started activity may appear until the user
		// presses the button.
		assertNull(nextStarted(login));

		press(login, "登录");
		Intent[] main = new Intent[1];
		// A one-slot array carries the polled intent out of the lambda, since a lambda cannot
		// assign a local variable.
		waitFor(() -> (main[0] = nextStarted(login)) != null);
		assertEquals(Main.class.getName(), main[0].getComponent().getClassName());
		// SaveUser is off, so a successful login empties the stored password.
		assertEquals("", prefs("awztaxi").getString("mPassword", null));
	}

	@Test
	public void findingATaxiFollowsLocateToEndAndDisNearInfo() {
		Sys_Setting s = openSettings();
		box(s, R.id.checkBox_locate_go_settings).performClick();
		box(s, R.id.checkBox_DisNearInfo_settings).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.4168);
		fix.setLongitude(119.5273);
		fix.setTime(System.currentTimeMillis());
		// The simulated GPS fix becomes the location manager's last known fix, which the locate
		// screen reads.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		AActivity tab1 = start(AActivity.class, intent(AActivity.class));
		press(tab1, "定位找车");
		Plc_Locate locate = start(Plc_Locate.class, nextStarted(tab1));
		Intent[] search = new Intent[1];
		waitFor(() -> (search[0] = nextStarted(locate)) != null);
		assertEquals(SearchActivity.class.getName(), search[0].getComponent().getClassName());
		SearchActivity found = start(SearchActivity.class, search[0]);
		waitFor(() -> text(found, R.id.textview).startsWith("请选择车辆"));
		// The test fails if any popup window was shown over the results.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	static final String HINT = "再按一次返回键退出程序";

	/** System.exit as an exception, so that the test's JVM goes on. */
	static final class Exit extends SecurityException {
		/**
		 * This is the code passed to System.exit, returned by exitStatus.
		 */
		final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/**
	 * Runs r under a SecurityManager (Java 17 allows one, with a warning) that turns System.exit into Exit; returns
	 * the exit status, or null when r did not exit.
	 */
	static Integer exitStatus(Runnable r) {
		SecurityManager before = System.getSecurityManager();
		// The empty checkPermission grants every other permission. Without it, the finally block's
		// own setSecurityManager call would be refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops System.exit before the JVM halts, and the exception reaches
				// exitStatus through r.run.
				throw new Exit(status);
			}
		});
		try {
			r.run();
			return null;
		} catch (Exit e) {
			return e.status;
		} finally {
			// This runs on every path, so a test that fails inside r does not leave exits blocked.
			System.setSecurityManager(before);
		}
	}

	static Integer back(Activity a) {
		return exitStatus(() -> {
			// Both the down and the up event are sent. A null result means this Back did not exit.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		});
	}

	/** Whether a first Back has armed the exit (the screen's own flag; read only to wait for its two seconds). */
	static boolean armed(Activity a) {
		try {
			// getDeclaredField looks only at the concrete class, so each screen must declare its
			// own static isExit, or this throws AssertionError.
			Field f = a.getClass().getDeclaredField("isExit");
			f.setAccessible(true);
			return (Boolean) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void secondBackWithinTwoSecondsLeavesTheApp() {
		prefs("awztaxi").edit().putString("mUser", MOB).commit();
		Activity[] screens = { start(AActivity.class, intent(AActivity.class)), start(BActivity.class, intent(BActivity.class)),
				start(CActivity.class, intent(CActivity.class)), start(DActivity.class, intent(DActivity.class)),
				start(EActivity.class, intent(EActivity.class)), start(Main.class, intent(Main.class)) };
		// Two seconds after a first Back the exit is disarmed, so the next Back only shows the hint again: each
		// time, not only the first time in the process (S12).
		for (int round = 0; round < 2; round++) {
			for (Activity a : screens) {
				// Resetting makes the latest toast belong to this Back. For Main, null means that
				// no hint was shown.
				ShadowToast.reset();
				assertNull(back(a));
				assertEquals(a instanceof Main ? null : HINT, ShadowToast.getTextOfLatestToast());
			}
			// Each round waits until no screen is armed, so the second round proves the disarm
			// happens again.
			waitFor(() -> !Arrays.stream(screens).anyMatch(SettingsTest::armed));
		}
		for (Activity a : screens) {
			// The push state is cleared before each screen so that pushStopped reflects this exit
			// only.
			prefs("jpush").edit().clear().commit();
			assertNull(back(a));
			// The second Back comes before the two seconds run out, so it exits with status 0
			// after stopping push.
			assertEquals(Integer.valueOf(0), back(a));
			assertTrue(a.isFinishing());
			assertTrue(pushStopped());
		}
	}

	@Test
	public void mainMenuShowsAboutAndQuits() throws Exception {
		// PushSrvAutoRun is true here, and quitting from the menu is expected to leave push
		// running.
		prefs("awztaxi").edit().putString("mUser", MOB).putBoolean("PushSrvAutoRun", true).commit();
		Main main = start(Main.class, intent(Main.class));
		RoboMenu menu = new RoboMenu(main);
		// onCreateOptionsMenu fills the menu, so its items can be found by title.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findMenuItem("关于"));
		About about = start(About.class, nextStarted(main));
		// The expected text takes the build's own versionName, so the check follows whatever
		// version is packaged.
		String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		assertEquals("爱生活，爱打的 \niTaxi V" + version + "\n爱我日照，共享智慧交通新生活!", text(about, R.id.texitview2));
		assertEquals(View.GONE, about.findViewById(R.id.progressBar1).getVisibility());
		press(about, "确定");
		assertTrue(about.isFinishing());

		MenuItem quit = menu.findMenuItem("退出");
		assertEquals(Integer.valueOf(0), exitStatus(() -> main.onOptionsItemSelected(quit)));
		assertFalse(pushStopped());
	}
}
