/*
 * Styles the date picker's positive and neutral buttons when the dialog appears, and makes the
 * neutral button pick today's date. It runs as an OnShowListener because AlertDialog.getButton
 * returns null until the dialog has been created.
 */
package app.actions;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import java.util.Objects;

import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.R;

public final class MainMenuDatePickerShowListener implements DialogInterface.OnShowListener {
    public final MainMenu activity;
    public final DatePickerDialog dialog;

    @Override
    public final void onShow(DialogInterface dialog) {
        final MainMenu mainMenu = this.activity;
        final DatePickerDialog dpDialog = this.dialog;
        Objects.requireNonNull(mainMenu);
        // dialog modification
        dpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(mainMenu.getColor(R.color.BackgroundDarkOrange));
        dpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mainMenu.getColor(R.color.BackgroundWhite));
        // Only the positive button's label is replaced; the neutral one keeps the text it was
        // created with.
        dpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("ВЫБРАТЬ");
        dpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(mainMenu.getColor(R.color.Grey));
        dpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(mainMenu.getColor(R.color.BackgroundWhite));
        // A listener set directly on the button replaces the dialog's own click handling, so
        // tapping it no longer dismisses the dialog by default. TodayDateClickListener is handed
        // both the activity and the dialog instead.
        dpDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new TodayDateClickListener(mainMenu, dpDialog));
    }

    public MainMenuDatePickerShowListener(MainMenu activity, DatePickerDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
