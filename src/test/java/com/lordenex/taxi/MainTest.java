/*
 * Drives the app's start screens under Robolectric and checks where each control leads. Login's
 * two buttons start the register and reset screens, and Main with a stored user sets the push
 * alias and tags, cycles its five tabs and opens each row of the last tab. JiaoYan's tag and alias
 * check is tried on accepted and refused strings. Each test acts on a started activity, then reads
 * the intent that activity started next.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The start's joins: Login's register and forgot-password buttons, Main's five tabs and tab 5's rows. */
public class MainTest extends AppTest {
	/** The intent the current tab holds (Robolectric's TabHost starts no tab activity itself). */
	static Intent tab(Main main) {
		// Two shadow steps: the TabHost's shadow gives the current tab spec, and that spec's
		// shadow gives the intent it was built with, so the tab's target class can be read without
		// launching it.
		return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	@Test
	public void loginOpensRegisterAndResetPassword() {
		Login login = start(Login.class, intent(Login.class));
		press(login, "注册");
		assertEquals(Reg.class.getName(), nextStarted(login).getComponent().getClassName());
		// A second Login is started so the next press begins on a fresh screen and nextStarted
		// sees only the intent that press produced.
		login = start(Login.class, intent(Login.class));
		press(login, "找回密码");
		assertEquals(ResetPsw.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void mainSwitchesTabsAndMoreRowsOpenTheirScreens() {
		CARURL.USER = "";
		// The stored mUser is what Main is expected to hand to push, and OFMap true is what the
		// last tab's tvMap check below expects to see.
		prefs("awztaxi").edit().putString("mUser", "13800000000").putBoolean("OFMap", true).commit();
		Main main = start(Main.class, intent(Main.class));
		assertEquals("13800000000", prefs("jpush").getString("alias", null));// push reaches this passenger
		// The tags are the fixed passenger tag and the first three digits of the stored number:
		// 13800000000 gives 138.
		assertEquals(new HashSet<String>(Arrays.asList("CHENGKE", "138")), prefs("jpush").getStringSet("tags", null));
		Class<?>[] tabs = { AActivity.class, BActivity.class, CActivity.class, DActivity.class, EActivity.class };
		// Buttons start at button 2, so pressing buttons[i] must show tabs[(i + 1) % 5]: i = 0
		// presses button 2 for BActivity, and i = 4 presses button 1, which wraps back to
		// AActivity.
		int[] buttons = { R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button5, R.id.radio_button1 };
		assertEquals(AActivity.class.getName(), tab(main).getComponent().getClassName());
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(tabs[(i + 1) % 5].getName(), tab(main).getComponent().getClassName());
		}
		click(main, R.id.radio_button5);
		// The tab activity is started by hand from the tab's intent, since the TabHost here
		// launches nothing.
		Activity more = start(EActivity.class, tab(main));
		assertEquals("已下载", text(more, R.id.tvMap));
		// Parallel arrays: pressing rows[i] must start screens[i].
		String[] rows = { "个人信息", "常用车辆", "预约打车", "离线地图", "系统设置" };
		Class<?>[] screens = { User_Info.class, Drivers.class, YuDing.class, DownLoadMap.class, Sys_Setting.class };
		for (int i = 0; i < rows.length; i++) {
			press(more, rows[i]);
			assertEquals(screens[i].getName(), nextStarted(more).getComponent().getClassName());
		}
	}

	@Test
	public void pushTagsAndAliasesFollowJPushRules() {
		// Letters, digits, underscores and Chinese characters pass, as does a 13-digit string;
		// null, empty, comma, hyphen, space, a 41-digit string and a 14-character Chinese string
		// are refused.
		assertTrue(JiaoYan.isValidTagAndAlias("CHENGKE"));
		assertTrue(JiaoYan.isValidTagAndAlias("1734567890123"));
		assertTrue(JiaoYan.isValidTagAndAlias("乘客_138"));
		assertFalse(JiaoYan.isValidTagAndAlias(null));
		assertFalse(JiaoYan.isValidTagAndAlias(""));
		assertFalse(JiaoYan.isValidTagAndAlias("CHENGKE,138"));
		assertFalse(JiaoYan.isValidTagAndAlias("a-b"));
		assertFalse(JiaoYan.isValidTagAndAlias("a b"));
		assertFalse(JiaoYan.isValidTagAndAlias("12345678901234567890123456789012345678901"));
		assertFalse(JiaoYan.isValidTagAndAlias("乘客乘客乘客乘客乘客乘客乘客"));
	}
}
