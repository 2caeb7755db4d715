package app.actions;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.AddPersonalDate;
import pro.medio.calend_common.R;

public final class PersonalDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final AddPersonalDate activity;

    public PersonalDateSetListener(AddPersonalDate activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        AddPersonalDate activity = this.activity;
        // Only the day and month are copied into calendar; its year is left unchanged.
        activity.calendar.set(Calendar.DAY_OF_MONTH, day);
        activity.calendar.set(Calendar.MONTH, month);
        // The displayed year is parsed from ViewUtils.getTodayYear(), not taken from the
        // picker's year argument.
        int currentYear = Integer.parseInt(ViewUtils.getTodayYear());
        // The picker's month is 0-based, so month 2 is shown as 3.
        String displayDate = ViewUtils.formatRussianDateFull(ViewUtils.formatDate(day, month+1, currentYear), false, false);
        ((EditText) activity.findViewById(R.id.new_personal_date_date))
                .setText(displayDate);
    }
}
