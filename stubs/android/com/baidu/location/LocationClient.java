// Stand-in for the Baidu location SDK's LocationClient, written for this app; not the vendor's code.
// Reports the device's position from Android's LocationManager: the last known GPS fix (when the
// option opens GPS), else the last known network fix. While started it keeps those providers
// updating, and it reports to the listener on the main thread at start(), then every scan span,
// and once more on each requestLocation(). No fix is reported as latitude/longitude 0.
// With coordinate type "bd09ll" the WGS-84 fix is converted to BD-09 by CoordinateConvert.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LocationListener updates = location -> { };
	private final Runnable tick = this::tick;
	private final Runnable once = this::report;
	private LocationClientOption option = new LocationClientOption();
	private BDLocationListener listener;
	private boolean started;

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		if (option.openGps)
			listen(LocationManager.GPS_PROVIDER);
		listen(LocationManager.NETWORK_PROVIDER);
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
		handler.removeCallbacks(once);
		manager.removeUpdates(updates);
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started)
			handler.post(once);
	}

	private void listen(String provider) {
		try {
			manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// No such provider, or no permission: that provider gives no fixes.
		}
	}

	private void tick() {
		report();
		if (started && option.scanSpan > 0)
			handler.postDelayed(tick, option.scanSpan);
	}

	private void report() {
		if (!started || listener == null)
			return;
		Location fix = option.openGps ? lastKnown(LocationManager.GPS_PROVIDER) : null;
		if (fix == null)
			fix = lastKnown(LocationManager.NETWORK_PROVIDER);
		BDLocation loc = new BDLocation();
		if (fix != null) {
			loc.type = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
					? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
			loc.latitude = fix.getLatitude();
			loc.longitude = fix.getLongitude();
			if ("bd09ll".equals(option.coorType)) {
				GeoPoint bd = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(
						new GeoPoint((int) Math.round(loc.latitude * 1e6), (int) Math.round(loc.longitude * 1e6))));
				loc.latitude = bd.getLatitudeE6() / 1e6;
				loc.longitude = bd.getLongitudeE6() / 1e6;
			}
			loc.radius = fix.getAccuracy();
			loc.speed = fix.getSpeed();
			loc.satellites = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
		}
		loc.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(fix != null ? fix.getTime() : System.currentTimeMillis()));
		listener.onReceiveLocation(loc);
	}

	private Location lastKnown(String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
