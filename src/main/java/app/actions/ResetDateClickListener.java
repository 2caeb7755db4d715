/*
 * Reads today's date from ViewUtils strings rather than from a Calendar, and converts the month to
 * the zero-based form that both targets expect.
 */
package app.actions;

import android.app.DatePickerDialog;
import android.view.View;

import app.ui.util.ViewUtils;

import java.util.Calendar;
import java.util.Objects;

import pro.medio.calend_common.Activities.AddPersonalDate;

/**
 * Neutral-button handler that sets both calendar and the open picker to today's day and month.
 */
public final class ResetDateClickListener implements android.view.View.OnClickListener {
    public final AddPersonalDate activity;
    public final DatePickerDialog dialog;

    public ResetDateClickListener(AddPersonalDate activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View theButton) {
        AddPersonalDate activity = this.activity;
        DatePickerDialog dialog = this.dialog;
        Objects.requireNonNull(activity);
        {
            String today = ViewUtils.getTodayDate();
            // getTodayDate is read as day in characters 0-1 and month in characters 2-3; for a
            // string starting 0503 this gives day 5 and month 3.
            int day = Integer.parseInt(today.substring(0, 2));
            int month = Integer.parseInt(today.substring(2, 4));
            int year = Integer.parseInt(ViewUtils.getTodayYear());
            activity.calendar.set(Calendar.DAY_OF_MONTH, day);
            // Calendar months are zero-based, so month 3 is stored as 2. The calendar's year is
            // left untouched; only the dialog gets the year.
            activity.calendar.set(Calendar.MONTH, month - 1);
            dialog.updateDate(year, month - 1, day);
        }
    }
}
