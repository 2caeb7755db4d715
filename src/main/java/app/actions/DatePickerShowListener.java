/*
 * Restyles a DatePickerDialog's buttons when it is shown, because getButton returns null before
 * that point. The positive button gets a dark orange background, white text and a fixed label. The
 * neutral button gets a grey background, white text and a ResetDateClickListener.
 */
package app.actions;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import java.util.Objects;

import pro.medio.calend_common.Activities.AddPersonalDate;
import pro.medio.calend_common.R;

public final class DatePickerShowListener implements android.content.DialogInterface.OnShowListener {
    public final AddPersonalDate activity;
    public final DatePickerDialog dialog;

    public DatePickerShowListener(AddPersonalDate activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        AddPersonalDate activity = this.activity;
        DatePickerDialog dialog = this.dialog;
        // If no activity was given, this throws NullPointerException before any button is touched.
        Objects.requireNonNull(activity);
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setBackgroundColor(activity.getColor(R.color.BackgroundDarkOrange));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(activity.getColor(R.color.BackgroundWhite));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setText("ВЫБРАТЬ");
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setBackgroundColor(activity.getColor(R.color.Grey));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(activity.getColor(R.color.BackgroundWhite));
            // A View click listener set on the button replaces the dialog's own button handling,
            // so pressing it resets the date without closing the dialog.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(new ResetDateClickListener(activity, dialog));
        }
    }
}
