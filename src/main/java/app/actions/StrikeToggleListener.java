/*
 * Toggles a personal calendar event between marked and unmarked for deletion on click. Marking
 * adds it to BillingManager.eventsToDelete, negates its id, strikes through and greys its title,
 * and switches the button icon to delete_inactive. Unmarking reverses each of these steps.
 */
package app.actions;

import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.CalendarEvent;

import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.R;

public final class StrikeToggleListener implements View.OnClickListener {

    public final Button deleteButton;
    public final TextView titleView;
    public final CalendarEvent item;

    public final PersonalCalendar calendar;

    public StrikeToggleListener(PersonalCalendar calendar,
                                CalendarEvent item,
                                TextView titleView,
                                Button deleteButton) {
        this.calendar = calendar;
        this.item = item;
        this.titleView = titleView;
        this.deleteButton = deleteButton;
    }

    @Override
    public final void onClick(View v) {
        PersonalCalendar calendar = this.calendar;
        CalendarEvent item = this.item;
        TextView titleView = this.titleView;
        Button deleteButton = this.deleteButton;

        boolean isMarked = calendar.isMarkedForDeletion(item);

        int imageResource;
        if (!isMarked) {
            BillingManager.eventsToDelete.add(item);
            // A negative id flags the mark on the event itself, so an id of 42 becomes -42, and
            // Math.abs below restores 42.
            item.id *= -1;
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            imageResource = R.drawable.delete_inactive;
            titleView.setTextColor(calendar.getResources().getColor(R.color.Grey));
        } else {
            BillingManager.eventsToDelete.remove(item);
            item.id = Math.abs(item.id);
            // Setting the flags to ANTI_ALIAS_FLAG alone clears the strike-through along with any
            // other paint flags the title had.
            titleView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            imageResource = R.drawable.delete_active;
            titleView.setTextColor(calendar.getResources().getColor(R.color.Black2));
        }

        // Only the start drawable is set, and the top, end and bottom drawables are cleared to
        // none.
        deleteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(imageResource, 0, 0, 0);
    }
}
