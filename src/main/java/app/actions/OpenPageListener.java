/*
 * Click listener that opens SinglePageTemplate for one CalendarEvent, passed as an Intent extra
 * keyed by the class's simple name.
 */
package app.actions;

import android.content.Intent;
import android.view.View;

import app.billing.CalendarEvent;

import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.SinglePageTemplate;

public final class OpenPageListener implements View.OnClickListener
{
	public final MainMenu menu;
	public final CalendarEvent page;
	
	@Override
	public final void onClick(View view)
	{
		Intent intent = new Intent(menu, SinglePageTemplate.class);
		// The receiving page must read the event under this same simple-name key.
		intent.putExtra(CalendarEvent.class.getSimpleName(), page);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		menu.startActivity(intent);
	}
	
	public OpenPageListener(MainMenu menu, CalendarEvent page)
	{
		this.menu = menu;
		this.page = page;
	}
}
