// Stand-in for the wheel picker's ArrayWheelAdapter, written for this app from its callers; not the library's code.
package com.view.wheelview;

public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < items.length ? items[index].toString() : null;
	}
}
