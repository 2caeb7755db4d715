package app.actions;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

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
		// DatePicker months are zero-based like Calendar's, so monthOfYear goes in unchanged.
		menu.calendar.set(Calendar.YEAR, year);
		menu.calendar.set(Calendar.MONTH, monthOfYear);
		menu.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Runs only after all three fields are set, so the refresh sees the whole new date.
		menu.refreshDateLabels(true);
	}
	
	public MainMenuDateListener(MainMenu menu)
	{
		this.menu = menu;
	}
}
