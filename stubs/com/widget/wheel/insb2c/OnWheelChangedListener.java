// Stand-in for the wheel picker's OnWheelChangedListener (android-wheel API under com.widget.wheel.insb2c):
// told of each change of a WheelView's current item.
package com.widget.wheel.insb2c;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
