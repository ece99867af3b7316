/*
 * Menu screen whose button handlers each open one other screen. On resume it shows whether the
 * awztaxi prefs mark the offline map as downloaded. Back exits the app only when it is pressed
 * twice within two seconds.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 第5个标签"更多": 打开其他界面都不打开的那些界面。
 */
public class EActivity extends Activity {
	/**
	 * Static, so a pending first press is shared by all instances; the timer task clears it two
	 * seconds after that press.
	 */
	private static Boolean isExit = false;

	static Timer tExit = new Timer();
	class ExitTask extends TimerTask {
		@Override
		public void run() {
			isExit = false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
				tExit.schedule(new ExitTask(), 2000);
			} else {
				// Unless the user chose to keep the push service running, push is stopped before
				// the process ends.
				SharedPreferences sp = getSharedPreferences("awztaxi", MODE_PRIVATE);
				boolean PushSrvAutoRun = sp.getBoolean("PushSrvAutoRun", false);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e_active);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so the label is current when the user comes back from the download
		// screen.
		boolean OFMap = getSharedPreferences("awztaxi", MODE_PRIVATE).getBoolean("OFMap", false);
		((TextView) findViewById(R.id.tvMap)).setText(OFMap ? "已下载" : "未下载");
	}

	public void user_info(View v) {
		startActivity(new Intent(this, User_Info.class));
	}

	public void drivers(View v) {
		startActivity(new Intent(this, Drivers.class));
	}

	public void yuding(View v) {
		startActivity(new Intent(this, YuDing.class));
	}

	public void downloadmap(View v) {
		startActivity(new Intent(this, DownLoadMap.class));
	}

	public void sys_setting(View v) {
		startActivity(new Intent(this, Sys_Setting.class));
	}
}
