/*
 * Second booking screen: collects a destination and a pickup time, then forwards everything to
 * YuDing3. onCreate reads the coordinates and place sent by YuDing and fills three wheels with
 * today/tomorrow/the day after, hours 0–23 and minutes 0–59. Changes on the day or hour wheel send
 * message 1001 to the static mHandler, which limits the hour and minute wheels to times after now
 * when today is chosen. startbutton formats the chosen wheels through getDate and starts YuDing3,
 * while btn_back starts YuDing again with the coordinates.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.view.wheelview.ArrayWheelAdapter;
import com.view.wheelview.NumericWheelAdapter;
import com.view.wheelview.OnWheelChangedListener;
import com.view.wheelview.WheelView;

import java.util.Calendar;
import java.util.Date;

public class YuDing2 extends Activity {
	private double LAT, LNG;// 经纬度 double
	private int iLAT, iLNG;// int
	private int iLAT2, iLNG2;// int
	private boolean isGPS;
	private String Place;
	private EditText editTextGotoPlace;
	private Intent intent;
	private Bundle bundle;

	/**
	 * Static so the static mHandler can reach the wheels; they hold the views of the most recently
	 * created screen.
	 */
	public static WheelView hour;
	public static WheelView mins;
	public static WheelView days;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yuding_b);

		editTextGotoPlace = (EditText) findViewById(R.id.editTextGotoPlace);

		days = (WheelView) findViewById(R.id.day);
		hour = (WheelView) findViewById(R.id.hour);
		mins = (WheelView) findViewById(R.id.mins);
		bundle = getIntent().getExtras();
		// Needs the bundle that YuDing sends; Lat2/Lng2 is the pair YuDing derived from the tapped
		// point.
		iLAT = bundle.getInt("Lat");
		iLNG = bundle.getInt("Lng");
		iLAT2 = bundle.getInt("Lat2");
		iLNG2 = bundle.getInt("Lng2");
		Place = bundle.getString("Place");
		LAT = iLAT / 1E6;
		LNG = iLNG / 1E6;
		isGPS = bundle.getBoolean("isGPS");

		String days[] = new String[] { "今天", "明天", "后天" };
		YuDing2.days.setAdapter(new ArrayWheelAdapter<String>(days));
		YuDing2.days.TEXT_SIZE = 30;
		// Index 1 makes tomorrow the default day.
		YuDing2.days.setCurrentItem(1);

		YuDing2.hour.setAdapter(new NumericWheelAdapter(0, 23));
		YuDing2.hour.setLabel("点");
		YuDing2.hour.TEXT_SIZE = 30;
		YuDing2.mins.setAdapter(new NumericWheelAdapter(0, 59));
		YuDing2.mins.setLabel("分");
		YuDing2.mins.TEXT_SIZE = 30;

		// 选了"今天"或改了小时, 由 mHandler 去掉已过去的时间
		OnWheelChangedListener changed = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Only the day and hour wheels are watched, since the minute range depends on both
				// of them.
				mHandler.sendEmptyMessage(1001);
			}
		};
		YuDing2.days.addChangingListener(changed);
		YuDing2.hour.addChangingListener(changed);
	}

	public void startbutton(View v) {
		String GotoPlace = editTextGotoPlace.getText().toString();
		String NeedTime = getDate();
		Intent intent = new Intent();
		intent.setClass(YuDing2.this, YuDing3.class);
		Bundle bundle = new Bundle();
		bundle.putInt("Lat", iLAT);
		bundle.putInt("Lng", iLNG);
		bundle.putInt("Lat2", iLAT2);
		bundle.putInt("Lng2", iLNG2);
		// Place is the pickup text typed in YuDing; GotoPlace comes from this screen's destination
		// field.
		bundle.putString("Place", Place);
		bundle.putString("GotoPlace", GotoPlace);
		bundle.putString("NeedTime", NeedTime);
		bundle.putBoolean("isGPS", false);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	public void btn_back(View v) {// 上一页
		Intent intent = new Intent();
		intent.setClass(YuDing2.this, YuDing.class);
		Bundle bundle = new Bundle();
		// Sends the coordinates back; YuDing recentres on Lat/Lng but still needs a new tap before
		// it will continue.
		bundle.putInt("Lat", iLAT);
		bundle.putInt("Lng", iLNG);
		bundle.putInt("Lat2", iLAT2);
		bundle.putInt("Lng2", iLNG2);
		bundle.putBoolean("isGPS", false);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds a yyyy-MM-dd HH:mm:00 string from today's date moved forward by the day wheel plus
	 * the hour and minute wheel texts; Calendar.add carries over month and year ends.
	 */
	private String getDate() {// 取得滚轮中的时间

		Calendar c = Calendar.getInstance();
		if ("明天".equals(days.getAdapter().getItem(days.getCurrentItem()))) {
			c.add(Calendar.DATE, 1);
		} else if ("后天".equals(days.getAdapter().getItem(days.getCurrentItem()))) {
			c.add(Calendar.DATE, 2);
		}

		String Syear = String.valueOf(c.get(Calendar.YEAR));// 获取当前年份
		String Smonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
		// MONTH is zero-based, so values below 9 are months 1–9 and get a leading zero, e.g. index
		// 2 gives "03".
		if (c.get(Calendar.MONTH) < 9) {
			Smonth = "0" + Smonth;
		}
		String Sday = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
		if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			Sday = "0" + Sday;
		}

		String Shour = hour.getAdapter().getItem(hour.getCurrentItem());
		// Wheel items are text; values under 10 are padded, so hour 8 and minute 7 give "08:07".
		if (Integer.parseInt(Shour) < 10) {
			Shour = "0" + Shour;
		}
		String Smins = mins.getAdapter().getItem(mins.getCurrentItem());
		if (Integer.parseInt(Smins) < 10) {
			Smins = "0" + Smins;
		}

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(String.valueOf(Syear) + "-" + Smonth + "-" + Sday + " "
				+ Shour + ":" + Smins + ":00");

		return sbBuffer.toString();
	}

	private String getDateNow() {// 获取当前时间的字符串

		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));// 获取当前年份
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
		if (c.get(Calendar.MONTH) < 9) {
			month = "0" + month;
		}
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
		if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			day = "0" + day;
		}

		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		if (c.get(Calendar.HOUR_OF_DAY) < 10) {
			hour = "0" + hour;
		}
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		if (c.get(Calendar.MINUTE) < 10) {
			mins = "0" + mins;
		}
		String seconds = String.valueOf(c.get(Calendar.SECOND));
		if (c.get(Calendar.SECOND) < 10) {
			seconds = "0" + seconds;
		}

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(String.valueOf(year) + "-" + month + "-" + day + " "
				+ hour + ":" + mins + ":" + seconds);

		return sbBuffer.toString();
	}

	/**
	 * Runs on the main thread. For message 1001 with today selected, hours start at the current
	 * hour, and while the first hour is selected minutes start one past the current minute; any
	 * other day restores the full ranges. At 14:30 today this gives hours 14–23 and minutes 31–59.
	 */
	public static Handler mHandler = new Handler() {
		public static final int changeFlag = 1001;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case changeFlag:
				if (days.getCurrentItem() == 0) {
					Date date = new Date();
					hour.setAdapter(new NumericWheelAdapter(date.getHours(), 23));
					if (hour.getCurrentItem() == 0) {
						mins.setAdapter(new NumericWheelAdapter(date
								.getMinutes() + 1, 59));
					} else {
						mins.setAdapter(new NumericWheelAdapter(0, 59));
					}
					break;
				} else {
					hour.setAdapter(new NumericWheelAdapter(0, 23));
					mins.setAdapter(new NumericWheelAdapter(0, 59));
				}

				break;
			}
		}
	};

}
