/*
 * Fetches more events of one calendar type through SoapSync, keyed by a date string built from the
 * page's last event, and appends them to the page. An empty result changes nothing.
 */
package app.actions;

import java.util.ArrayList;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MenuPageTemplate;

public final class LoadYearDatesTask implements java.lang.Runnable {
    public final MenuPageTemplate page;
    public final CalendarEvent.EventType calendarType;
    public LoadYearDatesTask(MenuPageTemplate page, CalendarEvent.EventType calendarType) {
        this.page = page;
        this.calendarType = calendarType;
    }
    @Override public void run() {
        ArrayList<CalendarEvent> events = page.events;
        // Precondition: page.events is non-empty. The key is the first four characters of the last
        // event's date followed by getTodayYear().
        String lastDate = events.get(events.size()-1).date.substring(0,4) + ViewUtils.getTodayYear();
        ArrayList<CalendarEvent> loaded = SoapSync.loadEventsForDate(calendarType, lastDate);
        if(!loaded.isEmpty()) {
            // Each loaded event is upserted into BillingManager and appended to page.events before
            // any row is drawn.
            for(CalendarEvent event : loaded) {
                BillingManager.upsertEvent(event);
                page.events.add(event);
            }
            // Rows are added in the same order the events were loaded.
            for(CalendarEvent event : loaded) {
                page.addEventRow(event);
            }
        }
    }
}
