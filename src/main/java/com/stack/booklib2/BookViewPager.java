package com.stack.booklib2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that reports a drag out past its first or last page. One swipe-out is reported
 * per gesture; the next is reported only after setSwipeEnded, so one drag cannot load several
 * pages.
 */
public class BookViewPager extends ViewPager {

	public interface OnSwipeOutListener {
		void onSwipeOutAtStart();

		void onSwipeOutAtEnd();
	}

	private OnSwipeOutListener swipeOutListener;
	// cleared from a timer thread, so volatile
	private volatile boolean swipeOutReported = false;
	private float downX;

	public BookViewPager(Context context) {
		super(context);
	}

	public BookViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener) {
		swipeOutListener = listener;
	}

	/**
	 * Allows the next swipe-out to be reported; safe to call from any thread.
	 */
	public void setSwipeEnded() {
		swipeOutReported = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// a page's text view may take the down event, so it is seen here
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			downX = ev.getX();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			downX = ev.getX();
		else if (ev.getActionMasked() == MotionEvent.ACTION_UP)
			checkSwipeOut(ev.getX() - downX);
		return super.onTouchEvent(ev);
	}

	private void checkSwipeOut(float dx) {
		if (swipeOutListener == null || swipeOutReported || getAdapter() == null)
			return;
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (getCurrentItem() == 0 && dx > slop) {
			swipeOutReported = true;
			swipeOutListener.onSwipeOutAtStart();
		} else if (getCurrentItem() == getAdapter().getCount() - 1 && dx < -slop) {
			swipeOutReported = true;
			swipeOutListener.onSwipeOutAtEnd();
		}
	}
}
