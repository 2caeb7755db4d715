/*
 * Opens SinglePageTemplate for one event, passing the event as an extra keyed by CalendarEvent's
 * simple class name.
 */
package app.actions;

import android.content.Intent;
import android.view.View;

import app.billing.CalendarEvent;

import java.util.Objects;

import pro.medio.calend_common.Activities.MenuPageTemplate;
import pro.medio.calend_common.Activities.SinglePageTemplate;

public final class OpenEventClickListener implements android.view.View.OnClickListener {
    public final MenuPageTemplate page;
    public final CalendarEvent event;

    public OpenEventClickListener(MenuPageTemplate page, CalendarEvent event) {
        this.page = page;
        this.event = event;
    }

    @Override
    public void onClick(View v) {
        Objects.requireNonNull(page);

        Intent intent = new Intent(page, SinglePageTemplate.class);
        // This putExtra call requires CalendarEvent to be Parcelable or Serializable.
        intent.putExtra(CalendarEvent.class.getSimpleName(), event);
        // REORDER_TO_FRONT brings an existing SinglePageTemplate forward instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        page.startActivity(intent);
    }
}
