package droid.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The image viewer's pager. A locked pager ignores swipes. A zoomed page image can make the
 * pager's touch handling throw on multi-touch (pointer index out of range): such an event is
 * dropped instead of crashing the viewer.
 */
public class TrickyViewPager extends ViewPager {

	boolean locked;

	public TrickyViewPager(Context context) {
		super(context);
	}

	public TrickyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (locked)
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (locked)
			return false;
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
