// Stand-in for the Baidu map SDK's MKGeneralListener, written for this app; not the vendor's code.
// Receives engine errors from BMapManager; this stand-in has no network or key check, so it never calls it.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
