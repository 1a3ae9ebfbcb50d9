// Stand-in for the wheel picker's WheelView (android-wheel API under com.widget.wheel.insb2c): a vertical picker
// that draws its visible items with the current one in the middle between two lines. setCurrentItem clamps an
// index past either end; a drag steps one item per item height, a fling several; each change
// of the current item is told to the changing listeners.
package com.widget.wheel.insb2c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * No cyclic mode and no scrolling or clicking listeners here, though the real WheelView has them.
 */
public class WheelView extends View {

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint linePaint = new Paint();
	private final GestureDetector gestures;
	private float scrolled;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(0xFF808080);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scrolled = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrolled += distanceY;
				int steps = (int) (scrolled / itemHeight());
				if (steps != 0) {
					scrolled -= steps * itemHeight();
					step(steps);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// About a quarter second of travel at the fling's speed.
				step(Math.round(-velocityY / 4 / itemHeight()));
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * The adapter is only kept; the real WheelView also watches it for data changes and redraws.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index past either end is clamped to the first or last item here; the real non-cyclic
	 * WheelView leaves the current item as it is.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(count - 1, index));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void step(int items) {
		setCurrentItem(currentItem + items);
	}

	private int itemHeight() {
		return getHeight() > 0 ? Math.max(1, getHeight() / visibleItems)
				: (int) (48 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemHeight = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth() + 4 * itemHeight, widthMeasureSpec),
				resolveSize(visibleItems * itemHeight, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isEnabled() && viewAdapter != null && gestures.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		int itemHeight = itemHeight();
		for (int row = 0; row < visibleItems && count > 0; row++) {
			int index = currentItem + row - visibleItems / 2;
			if (index < 0 || index >= count) {
				continue;
			}
			View item = viewAdapter.getItem(index, null, null);
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			canvas.translate(0, row * itemHeight);
			item.draw(canvas);
			canvas.restore();
		}
		int top = visibleItems / 2 * itemHeight;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}
}
