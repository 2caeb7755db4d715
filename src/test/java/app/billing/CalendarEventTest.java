/*
 * Checks CalendarEvent's two type mappings: every type except UNKNOWN parses back from its display
 * title, and getTypeKey returns the server's key for each type. SAME_DAY_RANDOM shares the
 * "holiday" key with HOLIDAY.
 */
package app.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.billing.CalendarEvent.EventType;

public class CalendarEventTest {

    @Test
    public void typeTitleParsesBackToItsType() {
        // MenuNavigation's "type" extra and the pages table's type column hold getTypeTitle,
        // read back with parseType
        for (EventType type : EventType.values()) {
            if (type != EventType.UNKNOWN) {
                assertEquals(type, CalendarEvent.parseType(CalendarEvent.getTypeTitle(type)));
            }
        }
    }

    @Test
    public void typeKeysAreTheServersKeys() {
        assertEquals("holiday", CalendarEvent.getTypeKey(EventType.HOLIDAY));
        // The shared key means the key alone does not identify the type on the way back;
        // SoapSync.typeFromKey also takes a noHoliday flag for this.
        assertEquals("holiday", CalendarEvent.getTypeKey(EventType.SAME_DAY_RANDOM));
        assertEquals("name", CalendarEvent.getTypeKey(EventType.NAME_DAY));
        assertEquals("event", CalendarEvent.getTypeKey(EventType.SAME_DAY_EVENT));
        assertEquals("birthdate", CalendarEvent.getTypeKey(EventType.PERSON));
        assertEquals("folk_calendar", CalendarEvent.getTypeKey(EventType.NATIONAL_CALENDAR));
        assertEquals("moon", CalendarEvent.getTypeKey(EventType.MOON_CALENDAR));
    }
}
