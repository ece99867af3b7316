// Stand-in for the wheel picker's NumericWheelAdapter, written for this app from its callers; not the library's code.
// Items are the unpadded numbers min..max; an empty range (min > max) has no items.
package com.view.wheelview;

public class NumericWheelAdapter implements WheelAdapter {
	private int min, max;

	public NumericWheelAdapter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, max - min + 1);
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < getItemsCount() ? String.valueOf(min + index) : null;
	}
}
