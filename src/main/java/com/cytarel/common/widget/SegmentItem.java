/*
 * One button of a segmented control, drawn as a vertical gradient with a gray outline whose
 * rounded corners depend on its position. Every change to style, colors or chosen state rebuilds
 * the whole background. select and deselect also notify the listener, choose only marks the item,
 * and reset deselects only an item that is chosen.
 */
package com.cytarel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/**
 * 
 * 檔名：SegmentItem.java
 * 描述：繼承 Button
 *         分段按鈕元件的單一按鈕：依位置圓角，一般與選取狀態各有上下漸層色
 */
public class SegmentItem extends Button {

	// Corner styles: all corners, the left ones, the right ones, none.
	public static final int RADIUSALL = 0;
	/**
	 * Any value other than RADIUSALL, RADIUSLEFT or RADIUSRIGHT is drawn like RADIUSNO, because
	 * updateBackground rounds corners only for those three.
	 */
	public static final int RADIUSLEFT = 1;
	public static final int RADIUSRIGHT = 2;
	public static final int RADIUSNO = 3;

	/**
	 * Told when the item becomes chosen and when it stops being chosen.
	 */
	public interface OnChooseListener {
		public abstract void onChosen();
		public abstract void onUnchosen();
	}

	private int style;
	private boolean chosen;
	/**
	 * Top and bottom gradient colors; the setters replace the whole array and never edit it in
	 * place.
	 */
	private int[] normalColors = new int[] { Color.WHITE, Color.LTGRAY };
	private int[] chosenColors = new int[] { Color.YELLOW, Color.rgb(255, 168, 5) };
	private OnChooseListener onChooseListener;

	public SegmentItem(Context context) {
		this(context, RADIUSALL);
	}

	public SegmentItem(Context context, int style) {
		super(context);
		setStyle(style);
	}

	public void setStyle(int style) {
		this.style = style;
		updateBackground();
	}

	public void setNormalColors(int top, int bottom) {
		normalColors = new int[] { top, bottom };
		updateBackground();
	}

	public void setChosenColors(int top, int bottom) {
		chosenColors = new int[] { top, bottom };
		updateBackground();
	}

	public void setOnChooseListener(OnChooseListener onChooseListener) {
		this.onChooseListener = onChooseListener;
	}

	// A disabled item cannot be chosen.
	public boolean isSelectable() {
		return isEnabled();
	}

	// Shown as chosen without telling the listener: the initial choice a screen makes in code.
	public void choose() {
		chosen = true;
		updateBackground();
	}

	/**
	 * onChosen fires on every call, even when the item was already chosen; the previous state is
	 * not checked.
	 */
	public void select() {
		chosen = true;
		updateBackground();
		if (onChooseListener != null) {
			onChooseListener.onChosen();
		}
	}

	/**
	 * onUnchosen also fires on every call; reset is the variant that checks the state first.
	 */
	public void deselect() {
		chosen = false;
		updateBackground();
		if (onChooseListener != null) {
			onChooseListener.onUnchosen();
		}
	}

	// Back to the normal state; the listener is told only when the item was chosen.
	public void reset() {
		if (chosen) {
			deselect();
		}
	}

	private void updateBackground() {
		// 8 dp converted to pixels: on a screen with density 2.0 the corner radius is 16 px.
		float radius = 8 * getResources().getDisplayMetrics().density;
		// For RADIUSLEFT, left is the radius and right is 0, so only the top-left and bottom-left
		// corners are rounded.
		float left = (style == RADIUSALL || style == RADIUSLEFT) ? radius : 0;
		float right = (style == RADIUSALL || style == RADIUSRIGHT) ? radius : 0;
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				(chosen) ? chosenColors : normalColors);
		// x and y radius of the top-left, top-right, bottom-right and bottom-left corners
		background.setCornerRadii(new float[] { left, left, right, right, right, right, left, left });
		// The stroke width is 1 px and is not scaled by density.
		background.setStroke(1, Color.GRAY);
		setBackground(background);
	}
}
