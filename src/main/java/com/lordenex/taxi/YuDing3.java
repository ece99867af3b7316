/*
 * Collects the fare and carpool choice for a booking. onCreate reads the trip's coordinates,
 * places, time and any earlier fare and carpool code from the launching intent's extras, and uses
 * them to prefill the form. The start button turns the spinner label into a code from "0" to "3",
 * sends a blank fare as "0", and passes everything on to ChatPostTag. The back button sends the
 * trip details, without the fare or carpool code, to YuDing2. Both buttons close this screen after
 * starting the next one.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

public class YuDing3 extends Activity  {

	private EditText editTextYuan;
	private Spinner SpinnerPinChe;

	private int iLAT, iLNG,iLAT2,iLNG2;
	private double LAT, LNG;
	private Intent intent;
	private Bundle bundle;
	private String PinChe, Place,GotoPlace,NeedTime,Fee;
	
	private boolean isGPS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yuding_c);

		editTextYuan = (EditText) findViewById(R.id.editTextYuan);

		SpinnerPinChe = (Spinner) findViewById(R.id.SpinnerPinChe);

		bundle = this.getIntent().getExtras();

		iLAT = bundle.getInt("Lat");
		iLNG = bundle.getInt("Lng");
		iLAT2 = bundle.getInt("Lat2");
		iLNG2 = bundle.getInt("Lng2");
		
		Place = bundle.getString("Place");
		GotoPlace = bundle.getString("GotoPlace");
		NeedTime = bundle.getString("NeedTime");
		Fee = bundle.getString("Fee");
		PinChe = bundle.getString("PinChe");
		isGPS = bundle.getBoolean("isGPS");

		// Coordinates arrive as integer millionths of a degree, so 39904200 becomes 39.9042.
		LAT = iLAT / 1E6;
		LNG = iLNG / 1E6;

	// Only a non-empty fee replaces the field's layout default.
	if(Fee != null && !"".equals(Fee)){
			
			
			editTextYuan.setText(Fee);
		}
		if(PinChe != null && !"".equals(PinChe)){
			
		// The code string is used directly as the spinner position, and any other value falls back
		// to position 0.
		if ("0".equals(PinChe)) {
				SpinnerPinChe.setSelection(0);
			} else if ("1".equals(PinChe)) {
				SpinnerPinChe.setSelection(1);
			} else if ("2".equals(PinChe)) {
				SpinnerPinChe.setSelection(2);
			} else if ("3".equals(PinChe)) {
				SpinnerPinChe.setSelection(3);
			} else {
				SpinnerPinChe.setSelection(0);
			}
		
		}
		
	}

	public void startbutton(View v) {

		String pinche = this.SpinnerPinChe.getSelectedItem().toString();
		// Matches the displayed label text exactly, and an unrecognised label is sent as "0".
		if ("不拼车".equals(pinche)) {
			pinche = "0";
		} else if ("拼车,我一个人".equals(pinche)) {
			pinche = "1";
		} else if ("拼车,和我一起2人".equals(pinche)) {
			pinche = "2";
		} else if ("拼车,和我一起3人".equals(pinche)) {
			pinche = "3";
		} else {
			pinche = "0";
		}

		String fee = editTextYuan.getText().toString();
		if (fee == null || "".equals(fee)) {
			fee = "0";
		}
		
		Intent intent = new Intent();
			intent.setClass(this, ChatPostTag.class);
			Bundle bundle = new Bundle();
				
				bundle.putInt("Lat", iLAT);
				bundle.putInt("Lng", iLNG);
				bundle.putInt("Lat2", iLAT2);
				bundle.putInt("Lng2", iLNG2);
				bundle.putString("Place", Place);
				bundle.putString("GotoPlace", GotoPlace);
				bundle.putString("NeedTime", NeedTime);
				bundle.putString("Fee", fee);
				bundle.putString("PinChe", pinche);
				// false is sent whatever isGPS value this screen received.
				bundle.putBoolean("isGPS", false);
				
				intent.putExtras(bundle);
				startActivity(intent);
				
				finish();
		
	}

	/**
	 * Starts a new YuDing2 with the trip details; the fee and carpool choice are not included, so
	 * they are not carried back.
	 */
	public void btn_back(View v) {
		/**
		 * 回到上一个界面
		 */
		Intent intent = new Intent();
		intent.setClass(this, YuDing2.class);
		Bundle bundle=new Bundle();
		bundle.putInt("Lat", iLAT);
		bundle.putInt("Lng", iLNG);
		bundle.putInt("Lat2", iLAT2);
		bundle.putInt("Lng2", iLNG2);
		bundle.putString("Place", Place);
		bundle.putString("GotoPlace", GotoPlace);
		bundle.putString("NeedTime", NeedTime);
		bundle.putBoolean("isGPS", false);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
