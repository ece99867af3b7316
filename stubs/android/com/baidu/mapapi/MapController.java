// Stand-in for the Baidu map SDK's MapController, written for this app; not the vendor's code.
// Moves and zooms its MapView at once (animateTo does not animate); the view then redraws and
// re-lays out its anchored children.
package com.baidu.mapapi;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.moveTo(point, map.zoom);
	}

	public void animateTo(GeoPoint point) {
		map.moveTo(point, map.zoom);
	}

	public void setZoom(int zoom) {
		map.moveTo(map.centre, zoom);
	}
}
