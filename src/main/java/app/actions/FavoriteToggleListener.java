/*
 * Toggles an event's bookmark from a button. Bookmarking shows the filled drawable and calls
 * BillingManager.removeLateDelete; unbookmarking shows the empty one and calls addLateDelete. The
 * new flag is then written to the matching entry of BillingManager.events.
 */
package app.actions;

import android.view.View;
import android.widget.Button;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import pro.medio.calend_common.R;

public final class FavoriteToggleListener implements android.view.View.OnClickListener {
    public final CalendarEvent event;
    public final Button button;

    public FavoriteToggleListener(CalendarEvent event, Button button) {
        this.event = event;
        this.button = button;
    }
    @Override
    public void onClick(View view) {
        {
            boolean bookmarked = event.isBookmarked;
            if (!bookmarked) {
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.favorites_on,
                        0,
                        0,
                        0);
                event.isBookmarked = true;
                BillingManager.removeLateDelete(event);
            }
            else {
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.favorites_off,
                        0,
                        0,
                        0);
                event.isBookmarked = false;
                BillingManager.addLateDelete(event);
            }
        }
        {
            // The flag is copied to the list entry that indexOfEvent finds, which may be a
            // different object from event; this relies on the event being in the list.
            int index = BillingManager.indexOfEvent(event);
            BillingManager.events.get(index).isBookmarked = event.isBookmarked;
        }
    }
}
