/*
 * Shows the user's personal-calendar events as a table grouped by day and month, and removes the
 * events the user marks once the screen is left. refreshTable copies each PERSONAL_CALENDAR event
 * out of the shared BillingManager.events list, sorts the copy by month then day, and adds a
 * header row for each new date, followed by a title and delete-button row for each event. Clicks
 * on a row go to OpenEventIfExistsListener and StrikeToggleListener, and marked events are kept in
 * BillingManager.eventsToDelete. onStop starts DeleteMarkedEventsTask, which deletes those events
 * through SoapSync and from both lists on a background thread. onRestart waits for that task
 * before rebuilding the table, so the rebuild does not run while the task is still changing the
 * lists.
 */
package pro.medio.calend_common.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.actions.OpenEventIfExistsListener;
import app.actions.PersonalCalendarRefreshListener;
import app.actions.StrikeToggleListener;
import app.billing.BillingManager;
import app.billing.LoadingDialog;
import app.billing.CalendarEvent;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;

import java.util.ArrayList;

import pro.medio.calend_common.R;

public class PersonalCalendar extends AppCompatActivity {
    /**
     * Working copy of the PERSONAL_CALENDAR entries of BillingManager.events; each refreshTable
     * clears it, refills it and sorts it, and deleteMarkedEvents also removes entries from it.
     */
    public ArrayList<CalendarEvent> personalEvents;
    /**
     * refreshTable empties and refills this table on each call; onCreate gives it a generated id,
     * so this field is the only way later code reaches it.
     */
    public TableLayout calendarTable;
    /**
     * Date of the event that last got a header row; only its first four characters (day and month)
     * are compared when deciding whether the next event needs a new header.
     */
    public String lastDateKey;
    public static final int defaultIndex = 0;
    // The delete started by the last onStop; onRestart waits for it.
    public AsyncTask<Void, Void, Integer> deleteTask;

    /**
     * The framework calls this constructor; the list must exist before onCreate calls
     * refreshTable, which clears it.
     */
    public PersonalCalendar() {
        this.personalEvents = new ArrayList<CalendarEvent>();
        this.lastDateKey = "00000000";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_calendar);
        Log.i("APPLOG", "PersonalCalendar: personal calendar page activity started");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        // The loading dialog appears only when both a login and a password hash are stored, and a
        // Handler on the main thread dismisses it 750 ms later without waiting for any work to
        // finish.
        if ((!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty())) {
            final LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.showDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismissDialog();
                }
            }, 750);
        }
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_personal_calendar);
        swipeRefreshLayout.setColorSchemeColors(getColor(R.color.BackgroundOrange));
        swipeRefreshLayout.setOnRefreshListener(new PersonalCalendarRefreshListener(this,swipeRefreshLayout));
        PersonalCalendar.this.calendarTable = findViewById(R.id.personal_calendar_table);
        // After this call, findViewById with the layout id no longer finds the table, so the code
        // below uses calendarTable instead.
        PersonalCalendar.this.calendarTable.setId(View.generateViewId());
        this.refreshTable();
    }

    /**
     * Matches on both id and type. The loop keeps scanning after a hit and returns true if any
     * entry matches. It returns false when eventsToDelete is empty.
     */
    public boolean isMarkedForDeletion(CalendarEvent calendarEvent) {
        boolean result = false;
        for (CalendarEvent userEvent : BillingManager.eventsToDelete) {
            if (calendarEvent.id == userEvent.id && calendarEvent.type == userEvent.type) {
                result = true;
            }
        }
        return result;
    }

    // Deletes the events marked for removal once the activity is no longer visible.
    public class DeleteMarkedEventsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Runs on a background thread, so deleteMarkedEvents and its SoapSync call stay off the
         * main thread; the returned 0 carries no data and only lets get() in onRestart wait for
         * the task to finish.
         */
        @Override
        public Integer doInBackground(Void... voids) {
            PersonalCalendar.this.deleteMarkedEvents();
            return 0;
        }
    }

    /**
     * For each non-null entry in BillingManager.eventsToDelete, calls SoapSync.deletePersonalEvent
     * when the title is not empty, then removes the first event that matches on id and type from
     * personalEvents and BillingManager.events and sets BillingManager.isDirty; at the end the
     * marked list is cleared, including entries that matched nothing.
     */
    public final void deleteMarkedEvents() {
        Log.i("APPLOG", "PersonalCalendar: favorite pages delete started...");
        for (int i = 0; i < BillingManager.eventsToDelete.size(); i++) {
            if (BillingManager.eventsToDelete.get(i) != null) {
                final CalendarEvent userEvent = BillingManager.eventsToDelete.get(i);
                // Ids are compared by absolute value, and both the marked entry and each scanned
                // event are rewritten to that value: a marked id of -42 becomes 42 and matches a
                // listed event with id 42 or -42.
                userEvent.id = Math.abs(userEvent.id);
                if (!userEvent.title.isEmpty()) {
                    SoapSync.deletePersonalEvent(userEvent.id);
                }
                // index follows the for-each position so that the match can be removed from
                // personalEvents by index.
                int index = -1;
                for (final CalendarEvent event : this.personalEvents) {
                    event.id = Math.abs(event.id);
                    ++index;
                    if (userEvent.id == event.id && userEvent.type == event.type) {
                        // The break right after this removal stops the iteration; going on
                        // iterating after a removal would throw ConcurrentModificationException.
                        this.personalEvents.remove(index);
                        // The match's position in personalEvents says nothing about its position
                        // in the shared list, so BillingManager.indexOfEvent looks it up there
                        // separately.
                        BillingManager.events.remove(BillingManager.indexOfEvent(userEvent));
                        BillingManager.isDirty = true;
                        break;
                    }
                }
            }
        }
        BillingManager.eventsToDelete.clear();
        Log.i("APPLOG", "PersonalCalendar: favorites page activity finished");
    }

    public final void refreshTable() {
        // Each call rebuilds from scratch: the table, the header key and personalEvents are all
        // reset before any row is added.
        PersonalCalendar.this.calendarTable.removeAllViews();
        this.lastDateKey = "000000";
        this.personalEvents.clear();
        for (final CalendarEvent calendarEvent : BillingManager.events) {
            if (calendarEvent.type == CalendarEvent.EventType.PERSONAL_CALENDAR) {
                this.personalEvents.add(calendarEvent);
            }
        }
        if (this.personalEvents.size() > 1) {
            // Bubble sort by month, then by day (dates start with DDMM)
            for (int j = 0; j < this.personalEvents.size(); ++j) {
                // Each inner pass swaps unordered neighbours, and size passes are enough to order
                // the whole list; only the first four characters of date take part.
                for (int i = 0; i < this.personalEvents.size() - 1; ++i) {
                    final String date1 = this.personalEvents.get(i).date;
                    final String date2 = this.personalEvents.get(i + 1).date;
                    final int day1 = Integer.parseInt(date1.substring(0, 2));
                    final int month1 = Integer.parseInt(date1.substring(2, 4));
                    final int day2 = Integer.parseInt(date2.substring(0, 2));
                    final int month2 = Integer.parseInt(date2.substring(2, 4));
                    // A pair stays in place only if the second date has a later month, or the same
                    // month and a later day; otherwise the two swap. Example: for 1503 followed by
                    // 0102, month1 is 3 and month2 is 2, so neither test holds and the two swap.
                    if (!(month2 > month1 || (month1 <= month2 && day2 > day1))) {
                        final CalendarEvent event1 = this.personalEvents.get(i);
                        final CalendarEvent event2 = this.personalEvents.get(i + 1);
                        this.personalEvents.set(i, event2);
                        this.personalEvents.set(i + 1, event1);
                    }
                }
            }
        }
        for (final CalendarEvent calendarEvent : this.personalEvents) {
            // Events that share the same DDMM are adjacent after the sort, so they share one
            // header and one full-width divider.
            if (!calendarEvent.date.substring(0, 4).equals(this.lastDateKey.substring(0, 4))) {
                final TextView dateHeader = new TextView(this);
                dateHeader.setTextColor(this.getColor(R.color.BackgroundOrange));
                dateHeader.setTextSize(BillingManager.textSizeGroupTitle);
                final String date3 = ViewUtils.formatRussianDateFull(calendarEvent.date, false, false);
                dateHeader.setText(date3);
                final TableRow.LayoutParams headerParams = new TableRow.LayoutParams( TableRow . LayoutParams . WRAP_CONTENT, TableRow . LayoutParams . WRAP_CONTENT );
                headerParams.setMargins(0, ( int ) this.getResources().getDimension( R.dimen.MainMenuTitleMargin), 0, ( int ) this.getResources().getDimension( R.dimen.DividerMargin));
                final TableRow.LayoutParams dividerParams = new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, BillingManager.dividerHeight);
                final View dateDivider = new View(this);
                dateDivider.setBackgroundColor(this.getResources().getColor( R.color.DividerColor));
                this.lastDateKey = calendarEvent.date;
                final TableRow dateRow = new TableRow(this);
                dateRow.setLayoutParams(new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT));
                dateRow.addView(dateHeader, headerParams);
                this.calendarTable.addView(dateRow);
                this.calendarTable.addView(dateDivider, dividerParams);
            }
            final int divider = ( int ) this.getResources().getDimension( R.dimen.DividerMargin);
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT));
            // For PERSON, SAME_DAY_EVENT and MOON_CALENDAR events, a grey date line (with a fixed
            // suffix when beforeChrist is set) fills a row of its own, and row is replaced so that
            // the title starts a second row.
            if (calendarEvent.type == CalendarEvent.EventType.PERSON || calendarEvent.type == CalendarEvent.EventType.SAME_DAY_EVENT || calendarEvent.type == CalendarEvent.EventType.MOON_CALENDAR) {
                final TextView day3 = new TextView(this);
                String formattedDate = ViewUtils.formatRussianDate(calendarEvent.date, false);
                if (calendarEvent.beforeChrist) {
                    formattedDate += " до н. э.";
                }
                day3.setText(formattedDate);
                day3.setTextSize(BillingManager.textSizeMain);
                day3.setTextColor(this.getResources().getColor( R.color.Grey));
                final TableRow.LayoutParams params = new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT, 100000.0f);
                params.setMargins(0, divider, 0, -5);
                day3.setLayoutParams(params);
                row.addView(day3);
                this.calendarTable.addView(row, new TableLayout.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT));
                row = new TableRow(this);
            }
            final TextView title = new TextView(this);
            title.setText(calendarEvent.title);
            title.setTextSize(BillingManager.textSizeTitle);
            title.setLineSpacing(0.0f, 1.2f);
            // The large weight lets the title take almost all of the spare row width. With a date
            // line above it, the title gets only a bottom margin; otherwise it gets a top and a
            // bottom margin.
            final TableRow.LayoutParams eventParams = new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT, 100000.0f);
            if (calendarEvent.type == CalendarEvent.EventType.PERSON || calendarEvent.type == CalendarEvent.EventType.SAME_DAY_EVENT || calendarEvent.type == CalendarEvent.EventType.MOON_CALENDAR) {
                eventParams.setMargins(0, 0, 0, divider);
            } else {
                eventParams.setMargins(0, divider, 0, divider);
            }
            title.setLayoutParams(eventParams);
            title.setPadding(0, 0, 40, 20);
            row.addView(title);
            final RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(BillingManager.iconSizeLayer, BillingManager.iconSizeLayer);
            deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            deleteButtonParams.setMargins(0, 0, 10, 0);
            final Button deleteButton = new Button(this);
            deleteButton.setTextSize(0.0f);
            deleteButton.setBackground(null);
            // The icon is active while the event is not yet marked in BillingManager.eventsToDelete,
            // and inactive once it is marked.
            final int drawableRes = (!BillingManager.eventsToDelete.contains(calendarEvent)) ? R.drawable.delete_active : R.drawable.delete_inactive;
            deleteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
            final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(BillingManager.iconSizeLayer, BillingManager.iconSizeLayer);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            deleteButton.setLayoutParams(iconParams);
            // The row uses this TableRow.LayoutParams for the button: width from the IconSizeLayer
            // dimension, full row height, and a weight of 0.000001, so that the title keeps nearly
            // all of the spare space.
            deleteButton.setLayoutParams( new TableRow.LayoutParams(( int) this.getResources().getDimension(R.dimen.IconSizeLayer), TableRow . LayoutParams . MATCH_PARENT, 0.000001f));
            row.addView(deleteButton);
            this.calendarTable.addView(row, new TableLayout.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, TableRow . LayoutParams . WRAP_CONTENT));
            // Each event row is followed by a divider BillingManager.dividerHeight tall.
            final TableRow.LayoutParams dividerLineParams = new TableRow.LayoutParams( TableRow . LayoutParams . MATCH_PARENT, BillingManager.dividerHeight, 1.0f);
            final View bottomDivider = new View(this);
            bottomDivider.setBackgroundColor(this.getResources().getColor( R.color.DividerColor));
            this.calendarTable.addView(bottomDivider, dividerLineParams);
            // Listeners get this row's event; the strike listener also gets the title and button
            // views of the same row.
            title.setOnClickListener(new OpenEventIfExistsListener(this, calendarEvent));
            deleteButton.setOnClickListener(new StrikeToggleListener(this, calendarEvent, title, deleteButton));
        }
        // With no personal events, the loops add nothing and a single message row stands in for
        // the table's contents.
        if (this.personalEvents.size() == 0) {
            final TableRow.LayoutParams emptyTextParams = new TableRow.LayoutParams( TableRow . LayoutParams . WRAP_CONTENT, TableRow . LayoutParams . WRAP_CONTENT);
            final int emptyFrameMargin = (int)this.getResources().getDimension(R.dimen.DividerMargin);
            emptyTextParams.setMargins(15, emptyFrameMargin, 0, 0);
            final TextView emptyText = new TextView(this);
            emptyText.setText("У вас пока нет событий в личном календаре!");
            emptyText.setTextSize(BillingManager.textSizeMain);
            emptyText.setTextColor(this.getResources().getColor(R.color.Black2));
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setLayoutParams(emptyTextParams);
            final TableRow emptyRow = new TableRow(this);
            emptyRow.setLayoutParams(emptyTextParams);
            emptyRow.addView(emptyText);
            this.calendarTable.addView(emptyRow, emptyTextParams);
        }
    }

    public void addPersonalDate(final View view) {
        // The View parameter gives this method the signature that android:onClick handlers need;
        // the method does not use it.
        final Intent intent = new Intent(this, AddPersonalDate.class);
        // With REORDER_TO_FRONT an existing AddPersonalDate instance
        // is brought forward instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the right-slide animation pair, the opposite of the left-slide pair set in
        // onCreate.
        this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    public void goBackButton(final View view) {
        // With no back callbacks registered, onBackPressed finishes the activity, which plays the
        // exit animation set in finish.
        this.onBackPressed();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Rebuilds the table on return once the background delete started on stop has finished,
        // so the events it removed no longer appear and the lists are not changed while read.
        try {
            // get() blocks the main thread until the task is done; any exception, such as an
            // interruption or a failure inside the task, is only logged, and the table is still
            // rebuilt.
            if (deleteTask != null) deleteTask.get();
        } catch (Exception e) {
            Log.e("APPLOG", "PERSONAL_CALENDAR_DELETE_EXCEPTION: " + e);
        }
        refreshTable();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each stop starts a new task and overwrites the field. execute() runs tasks on
        // AsyncTask's serial executor by default, so tasks from earlier stops finish first, and
        // waiting on the newest task in onRestart covers all of them.
        deleteTask = new PersonalCalendar.DeleteMarkedEventsTask().execute(new Void[0]);
    }
}
