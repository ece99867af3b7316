// Stand-in for the Baidu map SDK's GeoPoint, written for this app; not the vendor's code.
// An immutable point in microdegrees (degrees x 1E6), latitude first.
package com.baidu.mapapi;

public class GeoPoint {
	private final int lat;
	private final int lng;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lng = longitudeE6;
	}

	public int getLatitudeE6() {
		return lat;
	}

	public int getLongitudeE6() {
		return lng;
	}
}
