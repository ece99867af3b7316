/*
 * Hosts five tabs, each running its own activity, and switches between them through a radio group.
 * onCreate registers the JPush alias and tags, taken from CARURL.USER (or the saved user) and the
 * saved "NewTag" list. Back needs two presses within two seconds to quit. Quitting from the menu,
 * from back or in onDestroy stops push unless "PushSrvAutoRun" is set, then ends the process.
 */
package com.lordenex.taxi;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主Activity
 */
public class Main extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	public static final String TAB_ITEM_1 = "tabItem1";
	public static final String TAB_ITEM_2 = "tabItem2";
	public static final String TAB_ITEM_3 = "tabItem3";
	public static final String TAB_ITEM_4 = "tabItem4";
	public static final String TAB_ITEM_5 = "tabItem5";
	protected static final int MENU_ABOUT = 1;
	protected static final int MENU_QUIT = 2;
	/**
	 * Static, so it is shared by all instances; a first back press sets it and ExitTask clears it
	 * 2000 ms later.
	 */
	private static Boolean isExit = false;
	private RadioGroup group;
	private TabHost tabHost;
	private String NewTag;
	static Timer tExit = new Timer();
	class ExitTask extends TimerTask {
		@Override
		public void run() {
			isExit = false;
		}
	};

	/**
	 * Menus
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_ABOUT:
			about();
			break;
		case MENU_QUIT:
			// Calls onDestroy directly, which stops push if needed and ends the process through
			// System.exit.
			onDestroy();
			break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) { // 创建菜单
		super.onCreateOptionsMenu(menu);
		// setIcon(android.R.drawable.xxx)可设置系统icon,在包android.R.drawable下查找
		MenuItem about = menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "关于");
		MenuItem quit = menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, "退出");
		about.setIcon(android.R.drawable.ic_menu_info_details);
		quit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	/*
	 * 显示关于
	 */
	public void about() {
		Intent intent = new Intent();
		intent.setClass(Main.this, About.class);
		startActivity(intent);
	}

	protected void onDestroy() {
		super.onDestroy();
		boolean PushSrvAutoRun = getSharedPreferences("awztaxi", MODE_PRIVATE).getBoolean("PushSrvAutoRun", false); // 推送后台运行
		if (!PushSrvAutoRun) {
			JPushInterface.stopPush(getApplicationContext());
		}
		System.exit(0);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a second press 1500 ms after the first finds isExit still true and quits; a
			// press after 2000 ms just arms the timer again.
			if (isExit == false) {
				isExit = true;
				tExit.schedule(new ExitTask(), 2000);
			} else {
				boolean PushSrvAutoRun = getSharedPreferences("awztaxi", MODE_PRIVATE).getBoolean("PushSrvAutoRun", false); // 推送后台运行
				if (!PushSrvAutoRun) {
					JPushInterface.stopPush(getApplicationContext());
				}
				finish();
				System.exit(0);
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabbar);
		group = (RadioGroup) findViewById(R.id.main_radio);
		group.setOnCheckedChangeListener(this);
		tabHost = getTabHost();
		// 为每一个Tab设置文字和内容
		TabHost.TabSpec tab1 = tabHost.newTabSpec(TAB_ITEM_1);
		TabHost.TabSpec tab2 = tabHost.newTabSpec(TAB_ITEM_2);
		TabHost.TabSpec tab3 = tabHost.newTabSpec(TAB_ITEM_3);
		TabHost.TabSpec tab4 = tabHost.newTabSpec(TAB_ITEM_4);
		TabHost.TabSpec tab5 = tabHost.newTabSpec(TAB_ITEM_5);
		// 设置第一个Tab
		tab1.setIndicator(TAB_ITEM_1).setContent(new Intent(this, AActivity.class));
		// 设置第2个Tab
		tab2.setIndicator(TAB_ITEM_2).setContent(new Intent(this, BActivity.class));
		// 设置第3个Tab
		tab3.setIndicator(TAB_ITEM_3).setContent(new Intent(this, CActivity.class));
		// 设置第4个Tab
		tab4.setIndicator(TAB_ITEM_4).setContent(new Intent(this, DActivity.class));
		// 设置第5个Tab
		tab5.setIndicator(TAB_ITEM_5).setContent(new Intent(this, EActivity.class));
		// 添加tab
		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);
		tabHost.addTab(tab4);
		tabHost.addTab(tab5);
		SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
		String mUser = sharedata.getString("mUser", "");
		NewTag = sharedata.getString("NewTag", "");
		boolean PushSrvAutoRun = sharedata.getBoolean("PushSrvAutoRun", false); // 推送后台运行
		// Login sets CARURL.USER on success; when it is empty here, the user saved in preferences
		// is used instead.
		if ("".equals(CARURL.USER)) {
			CARURL.USER = mUser;
		}
		// The company code is the first three characters of the trimmed, upper-cased user, as in
		// Login.PostData.
		CARURL.COM = CARURL.USER.trim().toUpperCase().substring(0, 3);
		// Example: user "abc123" and saved NewTag "vip" give "CHENGKE,ABC,VIP"; with NewTag empty,
		// split drops the trailing empty item, leaving two tags.
		NewTag = "chengke," + CARURL.COM.trim() + "," + NewTag;
		NewTag = NewTag.toUpperCase();
		setTagAlias(NewTag, CARURL.USER);
	}

	// tag = "标签一,标签二" alias = "别名一"
	private void setTagAlias(String tag, String alias) {
		// Nothing is registered when either value is empty or the alias fails JiaoYan's check.
		if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(alias) || !JiaoYan.isValidTagAndAlias(alias)) {
			return;
		}
		String[] sArray = tag.split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		// A single tag that fails the check aborts the whole registration, and the alias is not
		// sent either; LinkedHashSet keeps the order and drops repeated tags.
		for (String sTagItme : sArray) {
			if (!JiaoYan.isValidTagAndAlias(sTagItme)) {
				return;
			}
			tagSet.add(sTagItme);
		}
		JPushInterface.setAliasAndTags(getApplicationContext(), alias, tagSet);
		Log.i("211-tagSet:" + tag, "alias:" + alias);
	}

	private void setAlias(String alias) {
		if (TextUtils.isEmpty(alias) || !JiaoYan.isValidTagAndAlias(alias)) {
			return;
		}
		// Passes null for tags, so only the alias is given to JPush.
		JPushInterface.setAliasAndTags(getApplicationContext(), alias, null);
		Log.i("215-alias", alias);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio button id to its tab tag; other ids are ignored.
		switch (checkedId) {
		case R.id.radio_button1:
			tabHost.setCurrentTabByTag(TAB_ITEM_1);
			break;
		case R.id.radio_button2:
			tabHost.setCurrentTabByTag(TAB_ITEM_2);
			break;
		case R.id.radio_button3:
			tabHost.setCurrentTabByTag(TAB_ITEM_3);
			break;
		case R.id.radio_button4:
			tabHost.setCurrentTabByTag(TAB_ITEM_4);
			break;
		case R.id.radio_button5:
			tabHost.setCurrentTabByTag(TAB_ITEM_5);
			break;
		default:
			break;
		}

	}

}
