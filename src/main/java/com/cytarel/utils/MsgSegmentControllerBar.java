/*
 * Draws a radio button as a flat segment: a solid background whose color depends on the checked
 * state, the button text centered horizontally, and a thin black outline. onSizeChanged stores the
 * horizontal center in textX, which onDraw uses as the text anchor.
 */
package com.cytarel.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.cytarel.main.R;

public class MsgSegmentControllerBar extends RadioButton {

	/**
	 * Half the view width, set in onSizeChanged; center alignment draws the text around it.
	 */
	private float textX;

	public MsgSegmentControllerBar(Context context) {
		super(context);
	}

	// must implement for use by inflater
	public MsgSegmentControllerBar(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public MsgSegmentControllerBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	/**
	 * super.onDraw is never called, so the standard radio indicator and text are not drawn.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		String text = this.getText().toString();

		Paint fontPaint = new Paint();
		fontPaint.setAntiAlias(true);
		// This width is taken at the Paint's default text size, because setTextSize comes after
		// it. It only feeds the baseline offset below.
		float xWidth = fontPaint.measureText("x");
		fontPaint.setTextSize(this.getTextSize());
		fontPaint.setTextAlign(Paint.Align.CENTER);


		GradientDrawable background;
		if (isChecked()) {
			// Both gradient stops use the same color, so the fill is solid.
			background=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {
							getResources().getColor(R.color.green),
							getResources().getColor(R.color.green) });
			background.setBounds(0, 0,
					getWidth(), getHeight());
			background.draw(canvas);
			fontPaint.setColor(Color.WHITE);
		}
		else {
			background=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {
							getResources().getColor(R.color.dark_green),
							getResources().getColor(R.color.dark_green) });
			background.setBounds(0, 0,
					getWidth(), getHeight());
			background.draw(canvas);
			fontPaint.setColor(Color.LTGRAY);
		}

		// getHeight() / 2 is integer division; a height of 41 gives 20, to which xWidth and 10
		// pixels are added.
		float baselineY = getHeight() / 2 + xWidth + 10;
		canvas.drawText(text, textX, baselineY, fontPaint);

		Paint paint = new Paint(); 
		paint.setColor(Color.BLACK); 
		paint.setStyle(Paint.Style.STROKE); 

		// With the Paint's default stroke width of 0, a hairline border is drawn around the full
		// bounds.
		Rect outline = new Rect(0, 0, getWidth(), getHeight());
		canvas.drawRect(outline, paint);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps textX at the center after each resize, for example 60 for a width of 120.
		textX = (float) (w * 0.5);
	}

}
