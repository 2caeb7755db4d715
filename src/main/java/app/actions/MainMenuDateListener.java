package app.actions;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import pro.medio.calend_common.Activities.MainMenu;

/**
 * Copies the date picked in the dialog into MainMenu.calendar.
 */
public final class MainMenuDateListener implements DatePickerDialog.OnDateSetListener
{
	public final MainMenu menu;
	
	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		MainMenu menu = this.menu;
		// Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. DatePicker months are
		// zero-based like Calendar's, so monthOfYear goes in unchanged.
		menu.calendar.set(1, year);
		menu.calendar.set(2, monthOfYear);
		menu.calendar.set(5, dayOfMonth);
		// Runs only after all three fields are set, so the refresh sees the whole new date.
		menu.refreshDateLabels(true);
	}
	
	public MainMenuDateListener(MainMenu menu)
	{
		this.menu = menu;
	}
}
