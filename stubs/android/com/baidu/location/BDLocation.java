// Stand-in for the Baidu location SDK's BDLocation, written for this app; not the vendor's code.
// One fix made by LocationClient. Without a fix, latitude and longitude are 0 and the type is
// 62 (neither GPS nor network). This stand-in has no geocoder or POI search, so the address and POI are absent.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	int type = 62;
	double latitude, longitude;
	float radius, speed;
	int satellites;
	String time;

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return null;
	}

	public float getSpeed() {
		return speed;
	}

	public int getSatelliteNumber() {
		return satellites;
	}

	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}
