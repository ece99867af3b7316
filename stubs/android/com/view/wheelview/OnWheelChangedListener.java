// Stand-in for the wheel picker's change listener, written for this app from its callers; not the library's code.
// Told when a drag leaves a wheel on another item.
package com.view.wheelview;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
