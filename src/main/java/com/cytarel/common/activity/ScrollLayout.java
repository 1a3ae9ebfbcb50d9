/*
 * Lays its children out side by side as full-size pages and scrolls between them one page width at
 * a time, with an optional row of indicator dots. A horizontal drag past the touch slop is claimed
 * in onInterceptTouchEvent, and onTouchEvent then moves the content with the finger. On release,
 * the fling velocity picks the previous or next page, or the view snaps to the nearest one.
 * smoothScrollToScreen starts the Scroller, and computeScroll steps it frame by frame.
 * currentScreen, lastTouchX and isDragging are shared by these paths. setupIndicators must run
 * once the view has a parent and its pages, and before any page change, because page changes call
 * the listener without a null check and look for the dots in the parent's last child.
 */
package com.cytarel.common.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
*
* 檔名：ScrollLayout.java
* 描述：ScrollLayout 繼承自ViewGroup
*         定義每一頁滑動時所要處理的事件。
*/

public class ScrollLayout extends ViewGroup {

	private VelocityTracker velocityTracker;

	private OnScreenChangeListener screenChangeListener;

	private Drawable activeDotDrawable;
	private Drawable inactiveDotDrawable;
	private float lastTouchX;
	private float lastTouchY;
	private int initialScreen = 0;
	private int touchSlop;
	/**
	 * Used as a flag: 0 while idle, 1 once a horizontal drag or a running scroll has claimed the
	 * gesture.
	 */
	private int isDragging = 0;
	private int currentScreen;

	private int screenHeight;
	/**
	 * Indicator dot diameter in pixels, 7 dp scaled by density; at density 2 it is 14 px.
	 */
	private float dotSize;
	/**
	 * Minimum horizontal fling speed in pixels per second that turns a page; it is 600 dp/s, so
	 * 900 px/s at density 1.5.
	 */
	private int flingVelocityThreshold;
	private int maxFlingVelocity;
	private Scroller scroller;

	/**
	 * Static, so every instance shares it, and each initValues call overwrites it.
	 */
	private static float screenDensity;

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initValues();
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		currentScreen = this.initialScreen;
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		initValues();
	}
	
	/**
	 * Adds one hidden indicator dot per page to the given layout; the first dot is active.
	 * @param childCount
	 * @param parent
	 * @return
	 */
	private LinearLayout addDotViews(int childCount, LinearLayout parent) {
		for (int i = 0; i < childCount; i++) {
			ImageView image = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) dotSize, (int) dotSize); 
			// With 14 px dots, each dot gets 7 px on both sides and 14 px above and below.
			params.setMargins((int) dotSize / 2, 
			                  (int) dotSize, 
			                  (int) dotSize / 2, 
			                  (int) dotSize);
			image.setLayoutParams(params);
			image.setBackgroundDrawable(inactiveDotDrawable);
			if (i == 0) {
				// The first dot is shown active because the layout starts on page 0.
				image.setBackgroundDrawable(activeDotDrawable);
			}

			image.setVisibility(View.GONE);
			parent.addView(image);
		}
		return parent;
	}
	
	/**
	 * initValues value
	 */
	private void initValues() {
		scroller = new Scroller(getContext());
		screenDensity = this.getResources().getDisplayMetrics().density;
		dotSize = 7 * screenDensity;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics); 
		flingVelocityThreshold = (int) (displayMetrics.density * 600);
		
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		screenHeight = displayMetrics.heightPixels;
		createDotDrawables();

	}

	/**
	 * createDotDrawables void
	 */
	private void createDotDrawables() {
		activeDotDrawable = new ShapeDrawable();
		inactiveDotDrawable = new ShapeDrawable();
		activeDotDrawable.setBounds(0, 0, (int) dotSize, (int) dotSize);
		inactiveDotDrawable.setBounds(0, 0, (int) dotSize, (int) dotSize);
		// The active dot takes the theme's secondary text color and the inactive dot its inverse,
		// with dark and light gray as fallbacks.
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.textColorSecondary,
						android.R.attr.textColorSecondaryInverse });
		Shape drawableShape = new OvalShape();
		drawableShape.resize(dotSize, dotSize);
		Shape drawableShape2 = new OvalShape();
		drawableShape2.resize(dotSize, dotSize);
		((ShapeDrawable) this.activeDotDrawable).getPaint().setColor(typedArray.getColor(0, Color.DKGRAY));
		((ShapeDrawable) this.inactiveDotDrawable).getPaint().setColor(typedArray.getColor(1, Color.LTGRAY));
		((ShapeDrawable) this.activeDotDrawable).setShape(drawableShape);
		((ShapeDrawable) this.inactiveDotDrawable).setShape(drawableShape2);
	}

	/**
	 * createIndicatorLayout LinearLayout
	 * @return
	 */
	private LinearLayout createIndicatorLayout() {
		LinearLayout indicatorLayout = new LinearLayout(getContext());
		indicatorLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT, 2.0F));
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The field itself is reduced here, so the padding comes from whatever earlier calls left.
		// With an 800 px screen, the first call pushes the dots down 550 px.
		screenHeight = screenHeight - 250;
		indicatorLayout.setPadding(0, screenHeight, 0, 0);

		indicatorLayout = addDotViews(getChildCount(), indicatorLayout);
		return indicatorLayout;
	}

	/**
	 * snapToNearestScreen int
	 */
	public void snapToNearestScreen() {
		int screenWidth = getWidth();
		// Adding half a page rounds to the nearest page. With width 480, scrollX 700 gives
		// (700+240)/480 = 1 and scrollX 730 gives 2.
		smoothScrollToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	/**
	 * smoothScrollToScreen void
	 * @param screenNumber
	 */
	public void smoothScrollToScreen(int screenNumber) {
		// Out-of-range page numbers are clamped to the first or last page.
		screenNumber = Math.max(0, Math.min(screenNumber, getChildCount() - 1));

		if (getScrollX() != this.getWidth() * screenNumber) {
			final int delta = this.getWidth() * screenNumber - this.getScrollX();
			// The scroll lasts 2 ms per pixel, so a 480 px move takes 960 ms. currentScreen, the
			// listener and the dots are updated at the start, not when the motion ends. If the
			// view is already on the target page, none of this happens.
			this.scroller.startScroll(this.getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			this.currentScreen = screenNumber;
			this.screenChangeListener.onScreenChanged(this.currentScreen);
			this.setActiveInactiveDrawables(this.currentScreen);
			invalidate();
		}
	}

	/**
	 * setupIndicators void
	 * @param listener
	 */
	public void setupIndicators(OnScreenChangeListener listener) {
		this.screenChangeListener = listener;
		// The dot row is added as the parent's last child, which is where
		// setActiveInactiveDrawables looks for it.
		ViewGroup parentGroup = (ViewGroup) this.getParent();
		LinearLayout indicatorLayout = this.createIndicatorLayout();
		parentGroup.addView(indicatorLayout);
	}

	@Override
	public void computeScroll() {
		// Runs during each draw. While the Scroller is active it applies the next offset and asks
		// for another frame.
		if (this.scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * getCurScreen int
	 * @return
	 */
	public int getCurScreen() {
		return currentScreen;
	}
	
	/**
	 * interface OnScreenChangeListener
	 */
	public interface OnScreenChangeListener {

		void onScreenChanged(int newScreen);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Once a drag is claimed, further moves go straight to onTouchEvent without rechecking.
		if ((action == MotionEvent.ACTION_MOVE) && (isDragging != 0)) {
			return true;
		}

		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			// A touch that lands while a scroll animation runs is claimed at once, so onTouchEvent
			// can stop the animation.
			isDragging = scroller.isFinished() ? 0 : 1;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance from the down point counts; a vertical move is never
			// intercepted here.
			final int xDiff = (int) Math.abs(lastTouchX - x);
			if (xDiff > this.touchSlop) {
				isDragging = 1;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isDragging = 0;
			break;
		}
		return isDragging != 0;
	}

	@Override
	protected void onLayout(boolean isViewChanged, int leftPosition, int topPosition, int rightPosition, 
			int bottomPosition) {
		// Pages are placed left to right at the running total of earlier widths; three 480 px
		// pages sit at 0, 480 and 960. GONE children take no space.
		if (isViewChanged) {
			int childLeft = 0;
			final int childCount = getChildCount();

			for (int i = 0; i < childCount; i++) {
				final View childView = getChildAt(i);

				if (childView.getVisibility() != View.GONE) {
					final int childWidth = childView.getMeasuredWidth();
					childView.layout(childLeft, 0, childLeft + childWidth,
							childView.getMeasuredHeight());
					childLeft += childWidth;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int width = MeasureSpec.getSize(widthSpec);
		// Both dimensions must be exact; any other mode throws.
		if (MeasureSpec.getMode(widthSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}
		
		if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		// The children are given the same width and height as the scrollLayout
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each page is measured with the layout's own specs, so it fills the whole layout.
			getChildAt(i).measure(widthSpec, heightSpec);
		}
		// Keeps the scroll offset on the current page after a size change.
		scrollTo(currentScreen * width, 0);
	}

	public boolean onTouchEvent(MotionEvent event) {

		// The tracker is created on the first event of a gesture and recycled on ACTION_UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive delta, which scrolls toward the next page.
			final int deltaX = (int) (lastTouchX - x);
			lastTouchX = x;
			scrollBy(deltaX, 0);
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = this.velocityTracker;
			// Units of 1000 give pixels per second. A positive X velocity means the finger moved
			// right, which goes back a page.
			velocityTracker.computeCurrentVelocity(1000);
			final int xVelocity = (int) velocityTracker.getXVelocity();

			// With a 900 px/s threshold, a 1200 px/s rightward fling on page 2 goes to page 1. A
			// slower release snaps to the nearest page.
			if (xVelocity > flingVelocityThreshold && currentScreen > 0) {
				smoothScrollToScreen(currentScreen - 1);
			} else if (xVelocity < -flingVelocityThreshold
					&& currentScreen < getChildCount() - 1) {
				smoothScrollToScreen(currentScreen + 1);
			} else {
				snapToNearestScreen();
			}

			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}

			isDragging = 0;
			break;

		case MotionEvent.ACTION_CANCEL:
			isDragging = 0;
			break;

		}
		
		return true;
	}

	/**
	 * setActiveInactiveDrawables void
	 * @param currentScreen
	 */
	public void setActiveInactiveDrawables(int currentScreen) {
		// The parent must be a RelativeLayout whose last child is the dot row, holding at least
		// one dot per page.
		RelativeLayout parent = (RelativeLayout) this.getParent();
		LinearLayout indicatorLayout = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
		
		for (int i = 0; i < this.getChildCount(); i++) {
			ImageView image = (ImageView) indicatorLayout.getChildAt(i);
			image.setBackgroundDrawable(i == currentScreen ? activeDotDrawable : inactiveDotDrawable);
		}
	}

	/**
	 * 切換到指定的某一屏 void
	 * @param whichScreen
	 */
	public void setToScreen(int whichScreen) {
		// Jumps without animation and leaves the dots unchanged, but still notifies the listener.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		currentScreen = whichScreen;
		screenChangeListener.onScreenChanged(currentScreen);
		scrollTo(whichScreen * getWidth(), 0);
	}
}
