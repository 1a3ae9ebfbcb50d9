/*
 * A row of SegmentItem buttons where pressing one selects it and resets the rest. With a single
 * button, each press toggles it on or off instead. addSegment builds the buttons and restyles the
 * corners so only the outer ends are rounded. attachButton records each button in two mirrored
 * maps, so a touched view can be turned into its index. updateSelection walks all buttons by index
 * and notifies the listener on each selection.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 檔名：SegmentedControl.java
 * 描述：繼承 LinearLayout
 *         分段按鈕元件
 */
public class SegmentedControl extends LinearLayout {
	/**
	 * Set to 2 here, which makes addSegment build joined buttons with rounded outer ends.
	 */
	private int segmentMode = 2;
	private OnSegmentChangeListener segmentListener;
	private int lastStyle = 3;
	private LayoutParams buttonLayoutParams;
	private int selectedIndex;
	/**
	 * 
	 * @param context
	 */
	public SegmentedControl(Context context) {
		super(context, null);
	}

	/**
	 * These two maps are kept as inverses: index to button and button to index.
	 */
	private Map<Integer, SegmentItem> buttonsByIndex = new HashMap<Integer, SegmentItem>();
	private Map<SegmentItem, Integer> indexByButton = new HashMap<SegmentItem, Integer>();
	private boolean toggled;
	private int buttonCount;

	/**
	 * 加入按鈕並註冊觸控事件 void
	 * @param button
	 */
	private void attachButton(final SegmentItem button) {
		addView(button);
		registerButton(button, buttonCount);
		buttonCount++;
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Selection happens on the press itself. Returning false lets the button still
					// handle the rest of the touch.
					selectedIndex = indexByButton.get(v);
					updateSelection(selectedIndex);
				}
				return false;
			}
		});
	}

	/**
	 * 記錄按鈕與索引的對應 void
	 * @param button
	 * @param index
	 */
	private void registerButton(SegmentItem button, int index) {
		// Keyed by buttonCount, which attachButton increments only after this call, so the key
		// equals the next index.
		buttonsByIndex.put(buttonCount, button);
		indexByButton.put(button, buttonCount);
	}

	/**
	 * 更新選取狀態 void
	 * @param position
	 */
	private void updateSelection(int position) {
		// A lone button toggles on each call whatever position is given. The listener fires only
		// when the button turns on.
		if (buttonCount == 1) {
			SegmentItem button = buttonsByIndex.get(0);
			button.reset();
			if (!toggled) {
				button.select();
				if (segmentListener != null)
					segmentListener.onSegmentChanged(position);
				toggled = true;
			} else {
				button.deselect();
				toggled = false;
			}
		} else {
			for (int i = 0; i < buttonCount; i++) {
				final SegmentItem button = buttonsByIndex.get(i);
				if (i == position) {
					// A button that is not selectable stays as it is, and no change is reported.
					// Pressing the already selected button reports it again.
					if (button.isSelectable()) {
						button.select();
						if (segmentListener != null)
							segmentListener.onSegmentChanged(position);
					}
				} else {
					button.reset();
				}
			}
		}
	}

	/**
	 * getButton
	 * @param position
	 * @return
	 */
	public SegmentItem getButton(int position) {
		return buttonsByIndex.get(position);
	}

	/**
	 * addSegment
	 * @param btnText
	 * @return
	 */
	public SegmentItem addSegment(String btnText) {
		SegmentItem button = null;
		if (segmentMode == 2) {
			if (buttonCount == 0) {
				button = new SegmentItem(getContext());
			} else {
				button = new SegmentItem(getContext(), SegmentItem.RADIUSNO);
			}
			// Each new button takes the right-rounded end and the previous last button goes
			// square. With three buttons the result is left, none, right.
			if (buttonCount == 1) {
				getButton(0).setStyle(SegmentItem.RADIUSLEFT);
				button.setStyle(SegmentItem.RADIUSRIGHT);
			}
			if (buttonCount > 1) {
				getButton(0).setStyle(SegmentItem.RADIUSLEFT);
				getButton(buttonCount - 1).setStyle(SegmentItem.RADIUSNO);
				button.setStyle(SegmentItem.RADIUSRIGHT);
			}
		} else if (segmentMode == 1) {
			button = new SegmentItem(getContext(), SegmentItem.RADIUSALL);
			button.setLayoutParams(buttonLayoutParams);
		}
		button.setText(btnText);
		attachButton(button);
		return button;
	}

	/**
	 * interface OnSegmentChangeListener
	 * 
	 */
	public interface OnSegmentChangeListener {
		public abstract void onSegmentChanged(int newPosition);
	}

	/**
	 * getButtonCount
	 * @return
	 */
	public int getButtonCount() {
		return buttonCount;
	}

	/**
	 * getSelectedIndex
	 * @return
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * SetOnSegmentChangeLister void
	 * @param segmentListener
	 */
	public void setOnSegmentChangedListener(
			OnSegmentChangeListener segmentListener) {
		this.segmentListener = segmentListener;
	}

	/**
	 * setSelectedIndex
	 * @param selectedIndex
	 */
	public void setSelectedIndex(int selectedIndex) {
		// Indexes up to and including buttonCount pass. An index with no button resets every
		// button and reports nothing.
		if (selectedIndex <= buttonCount) {
			this.selectedIndex = selectedIndex;
			updateSelection(selectedIndex);
		}
	}
}
