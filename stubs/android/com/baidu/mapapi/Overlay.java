// Stand-in for the Baidu map SDK's Overlay, written for this app; not the vendor's code.
// MapView calls draw once per frame (shadow false) and offers each single tap to onTap.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
