/*
 * Checks each way tab 1 sets the pickup point and the intent each one sends: Lat and Lng as
 * degrees times 1E6, and isGPS, compared against the point the screen shows. Fixes are fed through
 * Robolectric's ShadowLocationManager by fix, main-looper time is moved on by later, and shake
 * delivers one accelerometer reading. The GPS tests install OldGpsStatus through @Config so the
 * screen can register its status listener and the test can count it. assertNear allows for the
 * shift between a raw fix and the map point the screen derives from it.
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
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/**
 * Tab 1's ways to set the pickup point (quick locate, GPS, a tap on the map, a shake) and the hotline; each ends in
 * SearchActivity.
 */
public class FindTaxiTest extends AppTest {
	/**
	 * Toast that the locate, GPS and shake screens show when asked to search before they hold a
	 * fix.
	 */
	static final String NO_FIX = "找车前请先确定您的位置。如果手机定位太慢或无法定位，请返回找车界面用其他方式选择您的位置";

	@Test
	public void quickLocateShowsTheFixAndSearchesOrAdjustsThere() {
		Activity tab = start(AActivity.class, intent(AActivity.class));
		press(tab, "定位找车");
		Plc_Locate locate = start(Plc_Locate.class, nextStarted(tab));
		press(locate, "找车");
		// Before a fix, 找车 only toasts and starts nothing.
		assertEquals(NO_FIX, ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(locate));

		fix(LocationManager.NETWORK_PROVIDER, 35.4168, 119.5273);
		// Moving the main looper on three seconds lets the screen's timed location handling run.
		later(3);
		String text = text(locate, R.id.textview);
		// The label is "经度:<lng>纬度:<lat>", so the split leaves an empty shown[0], the longitude in
		// shown[1] and the latitude in shown[2]. Each is scaled by 1E6 and truncated, so 35.4168
		// becomes 35416800.
		String[] shown = text.split("经度:|纬度:");
		GeoPoint at = new GeoPoint((int) (Double.parseDouble(shown[2]) * 1E6), (int) (Double.parseDouble(shown[1]) * 1E6));
		assertNear(at, 35416800, 119527300);
		MapView map = locate.findViewById(R.id.bmapView);
		// The shown point, projected back to pixels, must sit at the map centre within one pixel.
		Point centre = map.getProjection().toPixels(at, null);
		assertEquals(map.getWidth() / 2, centre.x, 1);
		assertEquals(map.getHeight() / 2, centre.y, 1);
		assertEquals(1, map.getOverlays().size());

		press(locate, "调整位置");
		// Adjusting and searching both carry the same point with isGPS false.
		assertTarget(Plc_Click.class, at, false, nextStarted(locate));
		press(locate, "找车");
		assertTarget(SearchActivity.class, at, false, nextStarted(locate));

		// With LocateToEnd set, the screen goes on to SearchActivity at the same point with no
		// press and finishes itself.
		prefs("awztaxi").edit().putBoolean("LocateToEnd", true).commit();
		Plc_Locate direct = start(Plc_Locate.class, intent(Plc_Locate.class));
		assertTarget(SearchActivity.class, at, false, nextStarted(direct));
		assertTrue(direct.isFinishing());
	}

	@Test
	public void quickLocateKeepsItsFixWhenALaterResultIsAnError() {
		fix(LocationManager.NETWORK_PROVIDER, 35.4168, 119.5273);
		Plc_Locate locate = start(Plc_Locate.class, intent(Plc_Locate.class));
		later(3);
		String shown = text(locate, R.id.textview);
		assertTrue(shown, shown.startsWith("经度:119.5"));
		// no network: the next result has no position (an error type)
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The text and the search target must stay as they were, so an error result does not clear
		// the fix already held.
		shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
		later(3);
		assertEquals(shown, text(locate, R.id.textview));
		press(locate, "找车");
		assertEquals(SearchActivity.class.getName(), nextStarted(locate).getComponent().getClassName());
	}

	@Test
	@Config(shadows = OldGpsStatus.class)
	public void gpsFixOpensTheSearchWithIsGps() {
		Activity tab = start(AActivity.class, intent(AActivity.class));
		press(tab, "GPS找车");
		// This fix arrives before the screen starts, and 找车 still toasts, so it is not used for
		// the search.
		fix(LocationManager.GPS_PROVIDER, 35.4168, 119.5273);
		Plc_GPS gps = start(Plc_GPS.class, nextStarted(tab));
		press(gps, "找车");
		assertEquals(NO_FIX, ShadowToast.getTextOfLatestToast());
		later(1);
		// A fresh fix alone opens the search, at exactly the fix times 1E6 with isGPS true, once
		// idle runs the posted work.
		fix(LocationManager.GPS_PROVIDER, 35.4170, 119.5275);
		shadowOf(Looper.getMainLooper()).idle();
		assertTarget(SearchActivity.class, new GeoPoint(35417000, 119527500), true, nextStarted(gps));
		assertTrue(gps.isFinishing());
	}

	@Test
	@Config(shadows = OldGpsStatus.class)
	public void gpsListenersStopWhilePausedAndStartAgainOnResume() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// setup runs the activity through create, start and resume, which registers one status
		// listener and one location listener.
		ActivityController<Plc_GPS> c = Robolectric.buildActivity(Plc_GPS.class, intent(Plc_GPS.class)).setup();
		OldGpsStatus status = Shadow.extract(lm);
		assertEquals(1, status.listeners.size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		// Pause removes both listeners; resume brings the count back to one each, not two.
		c.pause();
		assertTrue(status.listeners.isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		c.resume();
		assertEquals(1, status.listeners.size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void tapOnTheMapMarksThePointAndSearchesThere() {
		Activity tab = start(AActivity.class, intent(AActivity.class));
		press(tab, "地图点选");
		Plc_Click click = start(Plc_Click.class, nextStarted(tab));
		press(click, "找车");
		assertEquals("请先选定您的位置,或者返回找车界面用其他方式确定您的位置", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(click));

		MapView map = click.findViewById(R.id.bmapView);
		// The point under one third of the width and height is read from the projection first,
		// then that same pixel is touched.
		GeoPoint at = map.getProjection().fromPixels(map.getWidth() / 3, map.getHeight() / 3);
		touch(map, map.getWidth() / 3, map.getHeight() / 3, 0);
		// The label gives latitude then longitude with six decimals, so 35416800 prints as
		// 35.416800.
		assertEquals(String.format("选定坐标:(%.6f,%.6f)", at.getLatitudeE6() / 1E6, at.getLongitudeE6() / 1E6), text(click, R.id.textview));
		// After the tap the map recentres horizontally on the chosen point.
		assertEquals(map.getWidth() / 2, map.getProjection().toPixels(at, null).x, 1);
		TextView popup = map.findViewById(R.id.tv_info);
		assertEquals("点击搜索附近的车", popup.getText().toString());
		press(click, "找车");
		assertTarget(SearchActivity.class, at, false, nextStarted(click));
		((View) popup.getParent()).performClick();
		assertTarget(SearchActivity.class, at, false, nextStarted(click));
	}

	@Test
	public void shakeFindsThePositionAndSearchesThere() {
		Activity tab = start(AActivity.class, intent(AActivity.class));
		press(tab, "摇一摇");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the screen starts so the screen can register for it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ShakeActivity shake = start(ShakeActivity.class, nextStarted(tab));
		shake(sensors, accelerometer);
		assertEquals(NO_FIX, ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(shake));

		fix(LocationManager.NETWORK_PROVIDER, 35.4168, 119.5273);
		shake(sensors, accelerometer);
		// After a network fix one shake starts the search with isGPS false and finishes the
		// screen.
		Intent search = nextStarted(shake);
		assertNear(new GeoPoint(search.getIntExtra("Lat", 0), search.getIntExtra("Lng", 0)), 35416800, 119527300);
		assertFalse(search.getBooleanExtra("isGPS", true));
		assertTrue(shake.isFinishing());
	}

	@Test
	public void hotlineDials() {
		Activity tab = start(AActivity.class, intent(AActivity.class));
		press(tab, "电话叫车");
		Intent call = nextStarted(tab);
		// The hotline is dialled directly with ACTION_CALL.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550199", call.getDataString());
	}

	@Test
	public void sharedCoordinatesOpenTheSearchThere() {
		// Shared plain text carries "latE6,lngE6" as two integers.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "35416800,119527300");
		List<ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// SearchSend must be the first activity resolved for a text/plain ACTION_SEND.
		assertEquals(SearchSend.class.getName(), takers.get(0).activityInfo.name);
		SearchSend shared = start(SearchSend.class, send);
		SearchActivity search = start(SearchActivity.class, nextStarted(shared));
		waitFor(() -> text(search, R.id.textview).equals("请选择车辆  共找到3辆车"));
		// A shared point is searched with isGPS "1" and the integers unchanged.
		assertEquals("1", SearchTest.lastSearch().isGPS);
		assertEquals(35416800, SearchTest.lastSearch().lat);
		assertEquals(119527300, SearchTest.lastSearch().lon);

		// Decimal degrees separated by a space can't be read; the error dialog's OK leads to
		// Plc_Locate.
		SearchSend unreadable = start(SearchSend.class, send.putExtra(Intent.EXTRA_TEXT, "35.4168 119.5273"));
		assertEquals("二维码方式获取经纬度失败,请重新选择打车地点", message());
		ok();
		assertEquals(Plc_Locate.class.getName(), nextStarted(unreadable).getComponent().getClassName());
	}

	/**
	 * Robolectric refuses GpsStatus listeners on SDK 31 and later, as a device does only for apps that target it; this
	 * app targets 10, so its listener is taken (it would only log) and kept until removed.
	 */
	@Implements(LocationManager.class)
	public static class OldGpsStatus extends ShadowLocationManager {
		/**
		 * Status listeners the screen has registered, so a test can count them across pause and
		 * resume.
		 */
		final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();

		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// List.add returns true, so the registration reports success to the app.
			return listeners.add(listener);
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			// Removes one occurrence; a listener that was never added changes nothing.
			listeners.remove(listener);
		}
	}

	/**
	 * Sends one reading with x at 20 and z at 9.8, then idles the main looper so work the screen
	 * posts runs before the test asserts.
	 */
	static void shake(SensorManager sensors, Sensor accelerometer) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 20, 3, 9.8f }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Within about 2 km: a Baidu point is the WGS-84 one shifted by some hundred metres. */
	static void assertNear(GeoPoint p, int latE6, int lngE6) {
		// A delta of 20000 is 0.02 degrees, about 2.2 km of latitude.
		assertEquals(latE6, p.getLatitudeE6(), 20000);
		assertEquals(lngE6, p.getLongitudeE6(), 20000);
	}

	static void assertTarget(Class<?> c, GeoPoint p, boolean isGPS, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(p.getLatitudeE6(), i.getIntExtra("Lat", 0));
		assertEquals(p.getLongitudeE6(), i.getIntExtra("Lng", 0));
		// The default is the opposite of isGPS, so a missing extra fails instead of passing.
		assertEquals(isGPS, i.getBooleanExtra("isGPS", !isGPS));
	}

	static void fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the location is simulated so listeners on it receive the
		// fix.
		shadowOf(lm).setProviderEnabled(provider, true);
		shadowOf(lm).simulateLocation(l);
	}

	static void later(int seconds) {
		// Runs main-looper messages due within the given number of seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
