/*
 * Toggles a bookmark on the favorites page and restyles the row to match. A bookmarked title is
 * drawn black and plain with the filled icon; an unbookmarked one is grey and struck through with
 * the inactive icon. Each toggle calls either removeLateDelete or addLateDelete on BillingManager,
 * then copies the flag into BillingManager.events. The row itself stays in place, so tapping again
 * restores the bookmark.
 */
package app.actions;

import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.CalendarEvent;

import java.util.Objects;

import pro.medio.calend_common.Activities.FavoritesPage;
import pro.medio.calend_common.R;

public final class FavoritesToggleListener implements android.view.View.OnClickListener {
    public final FavoritesPage activity;
    public final CalendarEvent event;
    public final TextView titleView;
    public final Button button;
    public FavoritesToggleListener(FavoritesPage activity, CalendarEvent event, TextView titleView, Button button) {
        this.activity = activity;
        this.event = event;
        this.titleView = titleView;
        this.button = button;
    }
    @Override public void onClick(View v) {
        FavoritesPage activity = this.activity;
        CalendarEvent event = this.event;
        TextView titleView = this.titleView;
        Button button = this.button;
        // Throws before any view changes if the page is missing.
        Objects.requireNonNull(activity);
        if(!event.isBookmarked) {
            // Replaces all flags with Paint.ANTI_ALIAS_FLAG, which also clears the
            // strike-through added when the event was unbookmarked.
            titleView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            titleView
                    .setTextColor(activity.getResources().getColor(R.color.Black2));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.favorites_on,
                    0,
                    0,
                    0
            );
            event.isBookmarked = true;
            BillingManager.removeLateDelete(event);
        }
        else {
            int paintFlags = titleView.getPaintFlags();
            int strikeThru = Paint.STRIKE_THRU_TEXT_FLAG;
            {
                // ORs the strike-through into the current flags, keeping any others already set.
                titleView.setPaintFlags(paintFlags | strikeThru);
                titleView
                        .setTextColor(activity.getResources().getColor(R.color.Grey));
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.favorites_inactive,
                        0,
                        0,
                        0
                );
                event.isBookmarked = false;
                BillingManager.addLateDelete(event);
            }
        }
        // Writes the new flag to the entry that indexOfEvent finds; this assumes the event is
        // present in BillingManager.events.
        int index = BillingManager.indexOfEvent(event);
        BillingManager.events.get(index).isBookmarked = event.isBookmarked;
    }
}
