/*
 * Unit tests of BillingManager's static event list and late-delete id list. They check when two
 * events count as the same entry, that an update keeps the stored bookmark, that each userEventId
 * is queued once, and when the isDirty flag is set. Because the state is static and shared, reset
 * clears it before each test.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import app.billing.CalendarEvent.EventType;

public class BillingManagerTest {

    /**
     * Runs before every test; without it, events and ids from one test would carry into the next,
     * because the lists are static.
     */
    @Before
    public void reset() {
        BillingManager.events.clear();
        BillingManager.lateDeleteIds.clear();
        BillingManager.isDirty = false;
    }

    private static CalendarEvent event(int id, EventType type, String date, String title) {
        CalendarEvent e = new CalendarEvent(title, date, false, "", "", type);
        e.id = id;
        return e;
    }

    @Test
    public void upsertMatchesTypeIdAndDayMonth() {
        BillingManager.upsertEvent(event(500, EventType.NAME_DAY, "15032021", "old"));
        assertTrue(BillingManager.isDirty);
        BillingManager.events.get(0).isBookmarked = true;
        BillingManager.isDirty = false;

        // Same type and id, and the same day and month (1503) in a different year, counts as an
        // update: the title is replaced, the bookmark set on the stored copy survives, and the
        // list still has one entry.
        BillingManager.upsertEvent(event(500, EventType.NAME_DAY, "15032022", "new"));
        assertEquals(1, BillingManager.events.size());
        assertEquals("new", BillingManager.events.get(0).title);
        assertTrue(BillingManager.events.get(0).isBookmarked);

        // A different day (1603), or a different type with the same id, is a new entry, which
        // brings the list to three.
        BillingManager.upsertEvent(event(500, EventType.NAME_DAY, "16032021", "other day"));
        BillingManager.upsertEvent(event(500, EventType.PERSON, "15032021", "other type"));
        assertEquals(3, BillingManager.events.size());
        assertTrue(BillingManager.isDirty);
    }

    @Test
    public void indexOfEventComparesDayMonthOnlyForNameDays() {
        BillingManager.events.add(event(7, EventType.NAME_DAY, "15032021", ""));
        BillingManager.events.add(event(7, EventType.NAME_DAY, "16032021", ""));
        BillingManager.events.add(event(7, EventType.HOLIDAY, "01012021", ""));
        // Name days match on day and month only, so the year-2000 date finds index 1. The holiday
        // matches on type and id even though its date differs, giving index 2.
        assertEquals(1, BillingManager.indexOfEvent(event(7, EventType.NAME_DAY, "16032000", "")));
        assertEquals(2, BillingManager.indexOfEvent(event(7, EventType.HOLIDAY, "05052021", "")));
    }

    @Test
    public void lateDeletesKeepEachUserEventIdOnce() {
        CalendarEvent bookmark = event(1, EventType.HOLIDAY, "01012021", "");
        bookmark.userEventId = 1000;
        CalendarEvent other = event(2, EventType.HOLIDAY, "01012021", "");
        other.userEventId = 2000;
        CalendarEvent local = event(3, EventType.HOLIDAY, "01012021", "");

        // The duplicate add of bookmark is ignored, and local keeps its default userEventId and is
        // not queued, which leaves [1000, 2000].
        BillingManager.addLateDelete(bookmark);
        BillingManager.addLateDelete(bookmark);
        BillingManager.addLateDelete(other);
        BillingManager.addLateDelete(local);
        assertEquals(Arrays.asList(1000, 2000), BillingManager.lateDeleteIds);
        assertTrue(BillingManager.isDirty);

        BillingManager.isDirty = false;
        // Removing an event that was never queued leaves isDirty false. Removing bookmark twice
        // takes 1000 out only once.
        BillingManager.removeLateDelete(local);
        assertFalse(BillingManager.isDirty);
        BillingManager.removeLateDelete(bookmark);
        BillingManager.removeLateDelete(bookmark);
        assertEquals(Arrays.asList(2000), BillingManager.lateDeleteIds);
        assertTrue(BillingManager.isDirty);
    }
}
