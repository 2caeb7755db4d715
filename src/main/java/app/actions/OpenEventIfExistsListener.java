/*
 * Guards event opening on the personal calendar. The activity decides through isMarkedForDeletion,
 * and the open path uses the same extra key and flag as OpenEventClickListener.
 */
package app.actions;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.billing.CalendarEvent;

import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.Activities.SinglePageTemplate;

/**
 * Opens the event page unless activity.isMarkedForDeletion(event) holds. In that case only a toast naming
 * the event is shown.
 */
public final class OpenEventIfExistsListener implements android.view.View.OnClickListener {
    public final PersonalCalendar activity;
    public final CalendarEvent event;

    public OpenEventIfExistsListener(PersonalCalendar activity, CalendarEvent event) {
        this.activity = activity;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        PersonalCalendar activity = this.activity;
        CalendarEvent event = this.event;
        // The check runs on each click, so an event marked after its row was built is also
        // blocked.
        if(activity.isMarkedForDeletion(event)) {
            // String.format puts the title inside single quotes; a null title is printed as null.
            Toast.makeText(activity, String.format("Вы не можете просмотреть событие '%s', так как оно удалено!", event.title), Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(activity, SinglePageTemplate.class);
            {
                intent.putExtra(CalendarEvent.class.getSimpleName(), event);
                // An existing SinglePageTemplate is moved to the front rather than duplicated.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
            }
        }
    }
}
