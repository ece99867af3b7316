// Stand-in for the wheel picker's WheelView, written for this app from its callers; not the library's code.
// Shows the current item and two neighbours on each side, the label beside the current one; a vertical
// drag of one item height moves to the next (drag up) or previous (drag down) item, within the item count;
// when the drag ends on another item, the changing listeners are told.
package com.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
	private static final int VISIBLE = 5;// items shown: current and 2 each side

	public int TEXT_SIZE = 24;// px; read at measure and draw time

	private WheelAdapter adapter;
	private int current;
	private String label;
	private float lastY, offset;// offset: how far the items are dragged, in px
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int downItem;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		setCurrentItem(current);
		requestLayout();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setCurrentItem(int index) {
		int count = count();
		current = Math.max(0, Math.min(index, count - 1));
		offset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		paint.setTextSize(TEXT_SIZE);
		float w = 0;
		for (int i = 0; i < count(); i++)
			w = Math.max(w, paint.measureText(adapter.getItem(i)));
		if (label != null)
			w += paint.measureText(label) + TEXT_SIZE / 2;
		int width = (int) w + TEXT_SIZE + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() * VISIBLE + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setTextSize(TEXT_SIZE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, cy - h / 2f, getWidth(), cy - h / 2f, paint);
		canvas.drawLine(0, cy + h / 2f, getWidth(), cy + h / 2f, paint);
		float base = cy - (paint.descent() + paint.ascent()) / 2;// centres the text on its row
		for (int i = -VISIBLE / 2; i <= VISIBLE / 2; i++) {
			String s = adapter == null ? null : adapter.getItem(current + i);
			if (s == null)
				continue;
			float y = base + i * h + offset;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(s, cx, y, paint);
			if (i == 0 && label != null) {
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(label, cx + paint.measureText(s) / 2 + TEXT_SIZE / 4, y, paint);
				paint.setTextAlign(Paint.Align.CENTER);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int h = itemHeight();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			downItem = current;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			offset += e.getY() - lastY;
			lastY = e.getY();
			while (offset > h / 2f && current > 0) {// dragged down: previous item
				current--;
				offset -= h;
			}
			while (offset < -h / 2f && current < count() - 1) {// dragged up: next item
				current++;
				offset += h;
			}
			offset = Math.max(-h / 2f, Math.min(h / 2f, offset));
			invalidate();
			if (e.getActionMasked() == MotionEvent.ACTION_UP) {
				offset = 0;// snap to the current item
				if (current != downItem)
					for (OnWheelChangedListener l : changingListeners)
						l.onChanged(this, downItem, current);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(e);
	}
}
