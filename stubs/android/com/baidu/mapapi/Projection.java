// Stand-in for the Baidu map SDK's Projection, written for this app; not the vendor's code.
// Plain Web-Mercator around the map centre: the world is 256 * 2^zoom pixels wide, and the
// centre sits in the middle of the view. toPixels and fromPixels are exact inverses (to 1 px).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final double world, cx, cy, halfW, halfH;

	Projection(GeoPoint centre, int zoom, int width, int height) {
		world = 256.0 * Math.pow(2, zoom);
		cx = x(centre.getLongitudeE6());
		cy = y(centre.getLatitudeE6());
		halfW = width / 2.0;
		halfH = height / 2.0;
	}

	private double x(int lngE6) {
		return (lngE6 / 1e6 + 180) / 360 * world;
	}

	private double y(int latE6) {
		double phi = Math.toRadians(latE6 / 1e6);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(x(in.getLongitudeE6()) - cx + halfW);
		out.y = (int) Math.round(y(in.getLatitudeE6()) - cy + halfH);
		return out;
	}

	public GeoPoint fromPixels(int px, int py) {
		double wx = px - halfW + cx, wy = py - halfH + cy;
		double lng = wx / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}
}
