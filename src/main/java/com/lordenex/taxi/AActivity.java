/*
 * Serves as a menu screen whose button handlers each open another activity or place a phone call,
 * and guards the back key with a press-twice-to-exit rule. The first back press sets the static
 * isExit flag, shows a toast and schedules an ExitTask on the shared static timer to clear the
 * flag. A second press while the flag is still set reads "PushSrvAutoRun" from the "awztaxi"
 * preferences, stops JPush when it is false, then finishes and ends the process.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.Timer;
import java.util.TimerTask;

public class AActivity extends Activity{
	private Button button;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the back key is handled. Every key, back included, gets false without super being
		// called.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isExit == false){
				isExit = true;
				Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
				// After 2000 ms the task clears isExit, so the second press has to come within
				// two seconds. A TimerTask runs only once, so each first press schedules a new one.
				tExit.schedule(new ExitTask(), 2000);
				
			}else{
				
				SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
				// The default false means that if the preference was never written, push is
				// stopped on exit.
				boolean PushSrvAutoRun = sharedata.getBoolean("PushSrvAutoRun", false);
				if(!PushSrvAutoRun){
					JPushInterface.stopPush(getApplicationContext());//若未开启后台推送，退出时停止推送服务。
				}
				this.finish();
				// Ending the process after finish also takes down any other activities and the
				// static timer thread.
				System.exit(0);
			}
		}
		
		return false;
	}
	/**
	 * Both fields are static, so every instance of this activity shares one timer and one flag.
	 * isExit is a boxed Boolean that is unboxed for the == false test.
	 */
	static Timer tExit = new Timer(); 
	private static Boolean isExit = false;
	
	/**
	 * Runs once on the Timer's background thread, reopening the two-second window for the next
	 * first press.
	 */
	class ExitTask extends TimerTask {

		@Override
		public void run() {
			isExit = false;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_active);	
		
		
	}
	
	/**
	 * Each handler takes a View so that it matches the signature Android needs for an onClick
	 * handler named in a layout.
	 */
	public void plc_locate(View v)
	{						 
		Intent intent=new Intent(this, Plc_Locate.class);	 
		 startActivity(intent);
		
	}
	
	public void plc_GPS(View v)
	{						 
		Intent intent=new Intent(this, Plc_GPS.class);	 
		 startActivity(intent);
		
	}
	public void plc_click(View v)
	{						 
		Intent intent=new Intent(this, Plc_Click.class);	 
		 startActivity(intent);
		
	}
	
	
	public void plc_choose(View v)
	{						 
		Intent intent=new Intent(this, Plc_Choose.class);	 
		 startActivity(intent);
		
	}
	
	
	public void plc_shake(View v)
	{						 
		Intent intent=new Intent(this, ShakeActivity.class);	 
		 startActivity(intent);
		
	}
	public void plc_tele(View v)
	{						 
		// ACTION_CALL dials at once, without a dialer confirmation, and needs the CALL_PHONE
		// permission.
		Intent phoneIntent = new Intent("android.intent.action.CALL",
				Uri.parse("tel:5550199"));
		startActivity(phoneIntent);
		

		
	}
		
}
