/*
 * Drives the bookmark screen under Robolectric, with bookmarks kept on the server when logged in
 * and only in the shared BillingManager.events list when not. Events are bookmarked from a
 * main-menu row or from the event page. When logged in they are then pushed with
 * SoapSync.saveBookmarks before FavoritesPage is built. On the page, a bookmark button marks an
 * entry and strikes its title through. A struck entry is removed either by calling the refresh
 * listener or by stopping the activity, and page.favorites and the table show the result.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.actions.FavoritesSwipeRefreshListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.sync.SoapSync;
import pro.medio.calend_common.Activities.FavoritesPage;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.SinglePageTemplate;
import pro.medio.calend_common.Activities.SyncPage;

/** Bookmarks made on the main menu or the event page, listed, opened, struck and deleted. */
public class FavoritesTest extends ServerTestBase {

    @Before
    public void runTasksInline() {
        // Runs every AsyncTask body on the calling thread, so loads, saves and deletes have
        // finished by the time each click or call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Returns child 0 of the given main-menu table as a row; in these tests child 0 of that row is
     * the title and child 1 toggles the bookmark.
     */
    private static TableRow firstRow(MainMenu menu, int table) {
        return (TableRow) ((TableLayout) menu.findViewById(table)).getChildAt(0);
    }

    /**
     * Reaches the title through the button's parent row, whose first child is the text view that
     * is struck through when the bookmark is marked.
     */
    private static TextView titleOf(Button bookmark) {
        return (TextView) ((TableRow) bookmark.getParent()).getChildAt(0);
    }

    /**
     * Calls the swipe listener's onRefresh directly instead of simulating a gesture, then waits
     * through idle(300) before the caller asserts.
     */
    private static void refresh(FavoritesPage page) {
        SwipeRefreshLayout layout = page.findViewById(R.id.swipe_refresh_layout_favorites);
        new FavoritesSwipeRefreshListener(page, layout).onRefresh();
        idle(300);
    }

    @Test
    public void loggedInBookmarksComeFromTheServerAndStruckOnesAreDeletedThereOnRefreshAndStop() {
        logIn();
        MainMenu menu = startApp();
        TableRow holiday = firstRow(menu, R.id.holidays_table);
        TableRow folk = firstRow(menu, R.id.national_calendar_table);
        // Child 1 of each row toggles the bookmark; taking one event from each of two tables gives
        // the two favourites counted below.
        holiday.getChildAt(1).performClick();
        folk.getChildAt(1).performClick();
        // Pushes the locally set bookmarks to the server, where the favourites page reads them
        // back.
        SoapSync.saveBookmarks();

        ActivityController<FavoritesPage> controller = Robolectric.buildActivity(FavoritesPage.class).setup();
        FavoritesPage page = controller.get();
        idle(400);
        assertEquals(2, page.favorites.size());
        // A positive userEventId shows each entry came back carrying a server-side id.
        for (CalendarEvent bookmark : page.favorites) assertTrue(bookmark.userEventId > 0);

        Button first = page.bookmarkButtons.get(0).second;
        // Clicking the button marks the bookmark, seen as the strike-through paint flag on its
        // title; removal is checked only after the refresh.
        first.performClick();
        assertTrue((titleOf(first).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        refresh(page);
        assertEquals("Данные успешно обновлены!", ShadowToast.getTextOfLatestToast());
        // The refresh reports success and leaves one of the two bookmarks.
        assertEquals(1, page.favorites.size());

        // Marks the remaining bookmark and stops the activity without refreshing; reloading
        // afterwards finds none, so stopping alone removed it.
        page.bookmarkButtons.get(page.bookmarkButtons.size() - 1).second.performClick();
        controller.pause().stop();
        page.loadFavorites();
        assertEquals(0, page.favorites.size());
    }

    /**
     * Creates a bookmarked event with the given id, type and date (day, month, year, as in
     * 08032026) and appends it to the shared BillingManager.events list; calling it twice with one
     * id gives one event on two dates.
     */
    private static CalendarEvent bookmarked(int id, CalendarEvent.EventType type, String date) {
        CalendarEvent event = new CalendarEvent("Праздник " + id, date, false, "", "", type);
        event.id = id;
        event.isBookmarked = true;
        BillingManager.events.add(event);
        return event;
    }

    @Test
    public void bookmarksGoToTheServerAndComeBackOnTheirDays() {
        logIn();
        // A floating holiday stored for two days, a folk calendar day, and a name day bookmarked
        // on the second of its two days.
        CalendarEvent[] events = {bookmarked(7, CalendarEvent.EventType.HOLIDAY, "08032026"),
                bookmarked(7, CalendarEvent.EventType.HOLIDAY, "09032027"),
                bookmarked(9, CalendarEvent.EventType.NATIONAL_CALENDAR, "08032026"),
                bookmarked(11, CalendarEvent.EventType.NAME_DAY, "24012026"),
                bookmarked(11, CalendarEvent.EventType.NAME_DAY, "07062026")};
        // Only the name day's second date stays bookmarked, so the load has to restore that date
        // and leave the first one unmarked.
        events[3].isBookmarked = false;
        SoapSync.saveBookmarks();
        // Clearing every flag before the load means any flag set afterwards came from the server.
        for (CalendarEvent event : events) event.isBookmarked = false;
        SoapSync.loadBookmarks();
        assertTrue(events[0].isBookmarked);
        assertTrue(events[2].isBookmarked);
        assertFalse(events[3].isBookmarked);
        assertTrue(events[4].isBookmarked);
    }

    @Test
    public void aBookmarkOpensFetchedOrFromTheCacheWhenOffline() {
        logIn();
        MainMenu menu = startApp();
        TableLayout events = menu.findViewById(R.id.same_day_event_table);
        // Row 0 of the same-day table holds the date heading and row 1 the first event; the
        // heading text is compared with the event page's date below.
        String date = ((TextView) ((TableRow) events.getChildAt(0)).getChildAt(0)).getText().toString();
        TableRow first = (TableRow) events.getChildAt(1);
        String title = ((TextView) first.getChildAt(0)).getText().toString();
        first.getChildAt(1).performClick();
        SoapSync.saveBookmarks();
        FavoritesPage page = Robolectric.buildActivity(FavoritesPage.class).setup().get();
        idle(400);
        TextView row = titleOf(page.bookmarkButtons.get(0).second);

        // The server's bookmark has day and month only: the page takes the year from the fetched event.
        row.performClick();
        SinglePageTemplate event = open(page, SinglePageTemplate.class);
        assertEquals(title, ((TextView) event.findViewById(R.id.template_single_page_title)).getText().toString());
        // The event page shows the date followed by a space and an opening parenthesis, so a
        // prefix match on the heading date is enough.
        assertTrue(((TextView) event.findViewById(R.id.template_single_page_date)).getText().toString().startsWith(date + " ("));
        assertTrue(((TextView) event.findViewById(R.id.template_single_page_text)).getText().length() > 0);

        // Online with the server gone nothing opens; offline the cached event does.
        page = Robolectric.buildActivity(FavoritesPage.class).setup().get();
        idle(400);
        row = titleOf(page.bookmarkButtons.get(0).second);
        server.stop();
        row.performClick();
        // With a network reported but the server stopped, the click starts no activity and only
        // shows a load-failure toast.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить"));
        // Clearing the active network info makes the connectivity manager report no connection,
        // and the same click then opens the cached event.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row.performClick();
        event = open(page, SinglePageTemplate.class);
        assertEquals(title, ((TextView) event.findViewById(R.id.template_single_page_title)).getText().toString());
    }

    @Test
    public void favouritesAreListedByMonthThenDay() {
        // Dates are given April, March, January; with no logIn here they are listed from the
        // shared list and must come back January, March, April.
        bookmarked(1, CalendarEvent.EventType.HOLIDAY, "10042026");
        bookmarked(2, CalendarEvent.EventType.HOLIDAY, "20032026");
        bookmarked(3, CalendarEvent.EventType.HOLIDAY, "05012026");
        FavoritesPage page = Robolectric.buildActivity(FavoritesPage.class).setup().get();
        idle(100);
        assertEquals("05012026 20032026 10042026", page.favorites.stream().map(e -> e.date).collect(Collectors.joining(" ")));
    }

    @Test
    public void loggedOutBookmarksFromTheEventPageAreLocalAndGoneOnRefresh() {
        MainMenu menu = startApp();
        TableRow holiday = firstRow(menu, R.id.holidays_table);
        // Child 0 of the row is the title; clicking it opens the event page for that holiday.
        holiday.getChildAt(0).performClick();
        SinglePageTemplate event = open(menu, SinglePageTemplate.class);
        // Toggles the bookmark from the event page with a null view, as a click handler would be
        // called; logged out, nothing reaches the server.
        event.updateBookmark(null);

        FavoritesPage page = Robolectric.buildActivity(FavoritesPage.class).setup().get();
        idle(100);
        assertEquals(1, page.favorites.size());
        assertEquals(event.event.title, page.favorites.get(0).title);
        // After marking and refreshing, the list is empty and the table's first row holds the
        // empty-list placeholder instead of a bookmark.
        page.bookmarkButtons.get(0).second.performClick();
        refresh(page);
        assertEquals(0, page.favorites.size());
        assertTrue(((TextView) ((TableRow) page.favoritesTable.getChildAt(0)).getChildAt(0)).getText().toString()
                .startsWith("У вас пока нет"));
    }
}
