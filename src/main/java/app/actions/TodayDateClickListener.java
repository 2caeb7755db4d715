/*
 * Splits the ddMMyyyy text from ViewUtils.getTodayDate() by fixed character positions into day,
 * month and year before writing them out.
 */
package app.actions;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

import app.ui.util.ViewUtils;

import pro.medio.calend_common.Activities.MainMenu;

/**
 * Resets both MainMenu.calendar and the open date picker to today so they stay in agreement.
 */
public final class TodayDateClickListener implements View.OnClickListener
{
	public final MainMenu menu;
	public final DatePickerDialog datePicker;
	
	@Override
	public final void onClick(View view)
	{
		//today's date as ddMMyyyy
		String today = ViewUtils.getTodayDate();
		// Characters 0–1 are the day, 2–3 the month and 4–7 the year, so the text must have
		// exactly that layout or parseInt throws.
		int day = Integer.parseInt(today.substring(0, 2));
		int month = Integer.parseInt(today.substring(2, 4));
		int year = Integer.parseInt(today.substring(4, 8));
		menu.calendar.set(Calendar.DAY_OF_MONTH, day);
		// Calendar and DatePicker both count months from 0, so a parsed 12 becomes index 11 for
		// each.
		int monthIndex = month - 1;
		menu.calendar.set(Calendar.MONTH, monthIndex);
		menu.calendar.set(Calendar.YEAR, year);
		datePicker.updateDate(year, monthIndex, day);
	}
	
	public TodayDateClickListener(MainMenu menu, DatePickerDialog datePicker)
	{
		this.menu = menu;
		this.datePicker = datePicker;
	}
}
