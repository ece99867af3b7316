// Stand-in for the Baidu map SDK's BMapManager, written for this app; not the vendor's code.
// MapView draws by itself, needing no engine, key or network, so the manager holds no state:
// init, start and stop may be called any number of times, in any order.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
