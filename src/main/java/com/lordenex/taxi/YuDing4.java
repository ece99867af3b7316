/*
 * Receives pickup coordinates and a GPS flag from the launching intent. The start button forwards
 * only Lat and Lng to ChatPostTag, with isGPS set to false, and then closes this screen.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class YuDing4 extends Activity {

	private int iLAT, iLNG;
	private double LAT, LNG;
	Intent intent;
	Bundle bundle;
	
	private boolean isGPS;//是否是GPS地址

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yuding_d);

		bundle = this.getIntent().getExtras();

		iLAT = bundle.getInt("Lat");
		iLNG = bundle.getInt("Lng");

		LAT = iLAT / 1E6;
		LNG = iLNG / 1E6;

		isGPS = bundle.getBoolean("isGPS");

	}

	public void startbutton(View v) {

		Intent intent = new Intent();
		intent.setClass(this, ChatPostTag.class);
		Bundle bundle=new Bundle();
		bundle.putInt("Lat", iLAT);
		bundle.putInt("Lng", iLNG);
		// The received isGPS value is not passed on; false is always sent.
		bundle.putBoolean("isGPS", false);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
