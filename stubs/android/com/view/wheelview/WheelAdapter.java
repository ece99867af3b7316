// Stand-in for the wheel picker's WheelAdapter, written for this app from its callers; not the library's code.
package com.view.wheelview;

public interface WheelAdapter {
	int getItemsCount();

	// The item's text, or null outside 0..getItemsCount()-1.
	String getItem(int index);
}
