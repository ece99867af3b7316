/*
 * Watches the accelerometer while the screen is visible, and the first strong shake starts a
 * location request. The first usable fix opens the search screen with the coordinates in
 * microdegrees and then finishes this screen. The isShaken flag stops repeated shake events from
 * restarting the request until a fix arrives.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 摇一摇找车: a shake locates the user as Plc_Locate does and opens SearchActivity there.
 */
public class ShakeActivity extends Activity implements SensorEventListener {
	private SensorManager sensorManager;
	public LocationClient mLocClient = null;
	private boolean isShaken = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_activity);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null)
					return;
				double LAT = location.getLatitude();
				double LNG = location.getLongitude();
				// Stopping the client after the first fix keeps the 3-second periodic updates from
				// opening the search screen again. Clearing isShaken lets a new shake retry when
				// the fix is unusable.
				mLocClient.stop();
				isShaken = false;
				// A latitude or longitude of exactly zero is treated as no fix.
				if (LAT == 0 || LNG == 0) {
					Toast.makeText(ShakeActivity.this, "找车前请先确定您的位置。如果手机定位太慢或无法定位，请返回找车界面用其他方式选择您的位置", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(ShakeActivity.this, SearchActivity.class);
				Bundle bundle = new Bundle();
				// Degrees are multiplied by a million and truncated to int, so 35.422769 becomes
				// 35422769.
				bundle.putInt("Lat", (int)(LAT*1E6));
				bundle.putInt("Lng", (int)(LNG*1E6));
				bundle.putBoolean("isGPS", false); //百度获取的LAT和LNG
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		// Unregistering on pause stops sensor callbacks while the screen is hidden, and stopping
		// the client drops any request still pending.
		sensorManager.unregisterListener(this);
		mLocClient.stop();
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The limit is 15 m/s² on any single axis, about 1.5 times gravity, so a phone at rest,
		// which reads about 9.8 on one axis, stays below it.
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// 加速度明显超过重力时视为摇动
		if (!isShaken && (Math.abs(x) > 15 || Math.abs(y) > 15 || Math.abs(z) > 15)) {
			isShaken = true;
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			option.setScanSpan(3000);
			mLocClient.setLocOption(option);
			mLocClient.start();
			mLocClient.requestLocation();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void locate_back(View v) {
		finish();
	}
}
