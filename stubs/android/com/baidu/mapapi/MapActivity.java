// Stand-in for the Baidu map SDK's MapActivity, written for this app; not the vendor's code.
// An Activity that hosts a MapView. initMapActivity may be called again, and after the MapView
// has been inflated. The lifecycle methods are not re-declared, so subclasses keep them protected.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
