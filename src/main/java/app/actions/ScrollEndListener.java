/*
 * Loads more year dates once a MenuPageTemplate scroll view reaches its bottom, by scheduling
 * LoadYearDatesTask for the page's event type.
 */
package app.actions;

import android.os.Handler;

import androidx.core.widget.NestedScrollView;

import app.billing.CalendarEvent.EventType;

import pro.medio.calend_common.Activities.MenuPageTemplate;

public final class ScrollEndListener implements NestedScrollView.OnScrollChangeListener
{
	public final MenuPageTemplate page;
	public final EventType pageType;
	
	@Override
	public final void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		//reached the bottom of the content
		if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())
		{
			// Bottom means scrollY equals content height minus viewport height; each event landing
			// there posts its own task, run 300 ms later.
			new Handler().postDelayed(new LoadYearDatesTask(page, pageType), 300L);
		}
	}

	public ScrollEndListener(MenuPageTemplate page, EventType pageType)
	{
		this.page = page;
		this.pageType = pageType;
	}
}
