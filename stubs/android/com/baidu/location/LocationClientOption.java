// Stand-in for the Baidu location SDK's LocationClientOption, written for this app; not the vendor's code.
// LocationClient uses the GPS switch, the coordinate type ("bd09ll" gives Baidu coordinates,
// anything else the device's WGS-84) and the scan span; the address, cache and POI settings are
// accepted and have no effect (there is no geocoder or POI search here).
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void setAddrType(String type) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}

	public void setPoiDistance(float metres) {
	}

	public void setPoiExtraInfo(boolean extra) {
	}
}
