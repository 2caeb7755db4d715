/*
 * Screen for creating or editing a personal date. onCreate fills the shared calendar and the form
 * from a CalendarEvent in the intent extras, or shows today's date when there are no extras.
 * chooseDate opens a month-and-day picker seeded from calendar and sends its result to
 * PersonalDateSetListener. onSave checks the date and title fields, then hands the title field and
 * a loading dialog to SavePersonalDateTask. Opening and finishing both use slide animations.
 */
package pro.medio.calend_common.Activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.CancelDialogListener;
import app.actions.DatePickerShowListener;
import app.actions.DismissDialogListener;
import app.actions.PersonalDateSetListener;
import app.actions.SavePersonalDateTask;
import app.billing.CalendarEvent;
import app.billing.LoadingDialog;
import app.ui.util.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import pro.medio.calend_common.R;

public class AddPersonalDate extends AppCompatActivity {
    public static final int requestCode = 0;
    /**
     * Shared with the picker: onCreate sets it from the edited event and chooseDate reads its
     * month and day. It starts at the current moment.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Stays null for a new date. It is set only when the extras carry a serialized CalendarEvent
     * under the class's simple name.
     */
    public CalendarEvent editedEvent = null;
    /**
     * Built at field initialisation and receives this activity as its argument.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new PersonalDateSetListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_personal_date);
        Log.i("APPLOG", "AddPersonalDate: add/edit personal page activity started");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        EditText personalDateDate = findViewById(R.id.new_personal_date_date);
        // Not focusable, so the date can't be typed in; onCreate fills it from code.
        personalDateDate.setFocusable(false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editedEvent = (CalendarEvent)extras.getSerializable(CalendarEvent.class.getSimpleName());
            if (editedEvent != null) {
                // The event's date starts with a two-digit day and then a two-digit month. For
                // "0503…" the day is 5 and the month is 3, which becomes Calendar month index 2
                // because Calendar months count from 0.
                String day = editedEvent.date.substring(0, 2);
                String month = editedEvent.date.substring(2, 4);
                // Whatever ViewUtils.getTodayYear() returns must parse as an integer, or
                // onCreate throws here.
                String year = ViewUtils.getTodayYear();
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                calendar.set(Calendar.YEAR, Integer.parseInt(year));
                TextView title = findViewById(R.id.add_personal_date_title);
                title.setText("Редактирование события");
                personalDateDate.setText(ViewUtils.formatRussianDateFull(editedEvent.date, false, false));
                EditText personalDateTitle = findViewById(R.id.new_personal_date_title);
                personalDateTitle.setText(editedEvent.title);
                EditText personalDateHref = findViewById(R.id.new_personal_date_desc);
                // The description is parsed as HTML and shown as styled text.
                personalDateHref.setText(Html.fromHtml(editedEvent.description));
            }
        } else {
            // Runs only when the intent has no extras at all. With extras but no event, the date
            // field stays empty and onSave refuses to save until it holds text.
            personalDateDate.setText(ViewUtils.formatRussianDateFull(ViewUtils.getTodayDate(), false, false));
        }
        Button saveButton = findViewById(R.id.add_new_personal_date);
        // The save button starts hidden and inactive, and nothing in this class shows it again.
        saveButton.setActivated(false);
        saveButton.setVisibility(View.INVISIBLE);
    }

    public void onSave (View v) {
        Log.i("APPLOG", "AddPersonalDate: started saving personal dates data...");
        EditText personalDateDate = findViewById(R.id.new_personal_date_date);
        // The date is checked first, then the title. Each failure shows a toast and returns before
        // the loading dialog appears.
        if (personalDateDate.getText().length() == 0) {
            Toast.makeText(this, "Вы не выбрали дату события!", Toast.LENGTH_LONG).show();
            return;
        }
        EditText personalDateTitle = findViewById(R.id.new_personal_date_title);
        if (personalDateTitle.getText().length() == 0) {
            Toast.makeText(this, "Вы не ввели название события!", Toast.LENGTH_LONG).show();
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.showDialog();

        // The dialog is shown first and the task is posted 300 ms later on this thread's handler.
        // The task receives the title field and the dialog.
        new Handler().postDelayed(new SavePersonalDateTask(this, personalDateTitle, loadingDialog), 300);
    }

    public void chooseDate(View v) {
        // The picker opens at calendar's month and day. Its year comes from the fixed argument
        // rather than from calendar, and the year field is hidden below.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.CalendarStyleSpinner,
                dateSetListener,1904, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The negative button gets an empty label, and the neutral button is labelled "Сегодня"
        // ("Today").
        datePickerDialog.setButton(android.app.DatePickerDialog.BUTTON_NEGATIVE, "", DismissDialogListener.instance);
        datePickerDialog.setButton(android.app.DatePickerDialog.BUTTON_NEUTRAL,
                "Сегодня", CancelDialogListener.instance);
        datePickerDialog.setOnShowListener(new DatePickerShowListener(this, datePickerDialog));
        if (datePickerDialog.getWindow() != null) {
            datePickerDialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        }

        DatePicker picker = datePickerDialog.getDatePicker();
        // Looks up the platform's own view id named "year" inside the DatePicker so that part of
        // the spinner can be hidden.
        int yearId = getResources().getIdentifier("year", "id", "android");
        View yearPickerView = picker.findViewById(yearId);
        yearPickerView.setVisibility(View.GONE);
        datePickerDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * Click handler that behaves like the back key.
     */
    public void goBackButton(View v) {
        onBackPressed();
    }
}
