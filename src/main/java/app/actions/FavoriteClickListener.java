/*
 * Toggles the bookmark state of one CalendarEvent from its button, keeping the button icon in step
 * with the event's isBookmarked flag and reporting each change to BillingManager.
 */
package app.actions;

import android.view.View;
import android.widget.Button;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import pro.medio.calend_common.R;

/**
 * Each instance is bound to one event and one button. The toggle reads the event's flag rather
 * than the icon, so repeated taps alternate between the two branches.
 */
public final class FavoriteClickListener implements View.OnClickListener {
    public final CalendarEvent event;
    public final Button button;

    @Override
    public final void onClick(View view) {
        // bookmarks modification here
        // Icon and flag always change together. Bookmarking removes the event through
        // removeLateDelete, and unbookmarking adds it through addLateDelete.
        if (!event.isBookmarked) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.favorites_on, 0, 0, 0);
            event.isBookmarked = true;
            BillingManager.removeLateDelete(event);
        } else {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.favorites_off, 0, 0, 0);
            event.isBookmarked = false;
            BillingManager.addLateDelete(event);
        }
    }

    public FavoriteClickListener(CalendarEvent event, Button button) {
        this.event = event;
        this.button = button;
    }
}
