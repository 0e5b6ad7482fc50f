/*
 * Lets the caller turn a ViewPager's own touch handling on and off; when it is off, the pager
 * neither intercepts nor consumes touches, so they reach its children and its parent.
 */
package brasaria.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; the pages then change only through setCurrentItem.
 */
public class brasaria_ViewPage extends ViewPager {
	private boolean isPagingEnabled = true;

	public brasaria_ViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean b) {
		isPagingEnabled = b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is off, super is never called and false is returned, so a drag never starts.
		return isPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
