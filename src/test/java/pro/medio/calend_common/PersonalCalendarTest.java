/*
 * Exercises personal dates across three screens: PersonalCalendar lists them, AddPersonalDate adds
 * or edits them, and SinglePageTemplate opens one. Logged-in tests check the account's dates by
 * querying the server directly through serverDates, and every test counts PERSONAL_CALENDAR
 * entries in the shared BillingManager.events list. Dates are added through the form and found by
 * their row in calendarTable. They are marked by clicking the row's delete button and removed by a
 * refresh or by stopping the activity. AsyncTask work runs inline unless a test switches the
 * executor back to a thread pool.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.actions.PersonalCalendarRefreshListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.AddPersonalDate;
import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.Activities.SinglePageTemplate;
import stubs.server.EventsServer;

/** Personal dates added, edited, marked and deleted, on the server when logged in, locally when not. */
public class PersonalCalendarTest extends ServerTestBase {

    @Before
    public void runTasksInline() {
        // Makes AsyncTask work finish on the calling thread; one test replaces this with the
        // thread pool to exercise the background delete on stop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Fills the new-date form opened from the calendar and saves it; returns the toast. */
    private static String add(PersonalCalendar calendar, String title) {
        // A null view stands in for the clicked button.
        calendar.addPersonalDate(null);
        AddPersonalDate form = open(calendar, AddPersonalDate.class);
        return save(form, title);
    }

    /**
     * Writes the title and a fixed description into the form, saves with a null view, and returns
     * the toast text after idle(400); an empty title or date yields a validation toast instead.
     */
    private static String save(AddPersonalDate form, String title) {
        ((EditText) form.findViewById(R.id.new_personal_date_title)).setText(title);
        ((EditText) form.findViewById(R.id.new_personal_date_desc)).setText("Купить цветы");
        form.onSave(null);
        idle(400);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The account's personal dates of this year, as the app asks for them ('my' period). */
    private static String serverDates() {
        String year = ViewUtils.getTodayYear();
        // Builds a request for 1 January to 31 December of today's year, as ddMM plus the year,
        // and posts it with the session cookie; callers only check whether a title appears in the
        // raw response.
        return SoapSync.postSoapWithCookie("https://www.events.example/soapv2/#getEventsForPeriodByType",
                SoapSync.buildPeriodRequest("0101" + year, "3112" + year, "my"), SoapSync.sessionCookie());
    }

    private static int personalCount() {
        // Counts only personal-calendar entries, so other event types in the shared list do not
        // change the totals.
        int n = 0;
        for (CalendarEvent e : BillingManager.events) if (e.type == CalendarEvent.EventType.PERSONAL_CALENDAR) n++;
        return n;
    }

    /** The calendar's row showing title (child 0), with its delete button (child 1). */
    private static TableRow row(PersonalCalendar calendar, String title) {
        TableLayout table = calendar.calendarTable;
        // Only TableRow children with exactly two children are compared, and the title must match
        // in full; if none matches, an AssertionError naming the title fails the test.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow r = (TableRow) table.getChildAt(i);
                if (r.getChildCount() == 2 && ((TextView) r.getChildAt(0)).getText().toString().equals(title)) return r;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Marks a date and checks both effects: its title is struck through, and clicking it starts no
     * activity but shows a toast quoting the title and saying it is deleted.
     */
    private static void markAndTryToOpen(PersonalCalendar calendar, String title) {
        TableRow r = row(calendar, title);
        r.getChildAt(1).performClick();
        assertTrue((((TextView) r.getChildAt(0)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        r.getChildAt(0).performClick();
        assertNull(shadowOf(calendar).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("'" + title + "', так как оно удалено"));
    }

    /**
     * Triggers the refresh listener directly and waits with idle(300), so the deletes and the
     * table rebuild are done before assertions.
     */
    private static void refresh(PersonalCalendar calendar) {
        SwipeRefreshLayout layout = calendar.findViewById(R.id.swipe_refresh_layout_personal_calendar);
        new PersonalCalendarRefreshListener(calendar, layout).onRefresh();
        idle(300);
    }

    @Test
    public void loggedInAddWithItsToastsAndEditFromTheEventPageReachTheServer() {
        // Quotes, an ampersand and a backslash reach the server as typed in an edit.
        String title = "Годовщина \"Анны & Петра\"";
        String edited = title + " \\ 10 лет";
        logIn();
        PersonalCalendar calendar = Robolectric.buildActivity(PersonalCalendar.class).setup().get();
        calendar.addPersonalDate(null);
        AddPersonalDate form = open(calendar, AddPersonalDate.class);
        // An empty title gives the validation toast and leaves the form in use, so the same form
        // makes the real save next.
        assertEquals("Вы не ввели название события!", save(form, ""));
        assertEquals("Событие успешно добавлено!", save(form, title));
        assertTrue(form.isFinishing());
        // The new date now appears in the server's answer for the current year.
        assertTrue(serverDates().contains("Годовщина"));

        // A second add with the same title is refused with the duplicate toast.
        assertEquals("Это событие уже добавлено в ваш личный календарь. Измените дату или название события.",
                add(calendar, title));
        calendar.addPersonalDate(null);
        form = open(calendar, AddPersonalDate.class);
        ((EditText) form.findViewById(R.id.new_personal_date_date)).setText("");
        assertEquals("Вы не выбрали дату события!", save(form, "Другое"));

        // Rebuilds the rows from current data so row() can find the new date.
        calendar.refreshTable();
        row(calendar, title).getChildAt(0).performClick();
        SinglePageTemplate page = open(calendar, SinglePageTemplate.class);
        // Opens the edit form from the event page; the form comes prefilled with the current
        // title.
        page.editPersonalDate(null);
        form = open(page, AddPersonalDate.class);
        assertEquals(title, ((EditText) form.findViewById(R.id.new_personal_date_title)).getText().toString());
        assertEquals("Событие успешно отредактировано!", save(form, edited));
        // The edit replaces the date rather than adding one, so the count stays at one.
        assertEquals(1, personalCount());
        // Clearing the shared list and reloading from the server shows that the edited title, with
        // its quotes, ampersand and backslash, and the description were stored there.
        BillingManager.events.clear();
        SoapSync.loadPersonalDates();
        assertEquals(1, personalCount());
        assertEquals(edited, BillingManager.events.get(0).title);
        assertEquals("Купить цветы", BillingManager.events.get(0).description);
    }

    @Test
    public void loggedInMarkedDatesRefuseToOpenAndAreDeletedOnTheServerOnRefreshAndStop() {
        logIn();
        ActivityController<PersonalCalendar> controller = Robolectric.buildActivity(PersonalCalendar.class).setup();
        PersonalCalendar calendar = controller.get();
        add(calendar, "Первое");
        add(calendar, "Второе");
        calendar.refreshTable();

        markAndTryToOpen(calendar, "Первое");
        // Refresh deletes only the struck date on the server; the other one is still in the year's
        // list.
        refresh(calendar);
        assertEquals("Данные успешно обновлены!", ShadowToast.getTextOfLatestToast());
        assertFalse(serverDates().contains("Первое"));
        assertTrue(serverDates().contains("Второе"));

        markAndTryToOpen(calendar, "Второе");
        // The delete on stop runs in the background; coming back waits for it to rebuild the table.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        controller.pause().stop().restart().start().resume();
        // After coming back, the table shows the empty placeholder, and the last date is gone from
        // both the server and the shared list.
        assertTrue(((TextView) ((TableRow) calendar.calendarTable.getChildAt(0)).getChildAt(0)).getText().toString()
                .startsWith("У вас пока нет событий"));
        assertFalse(serverDates().contains("Второе"));
        assertEquals(0, personalCount());
    }

    @Test
    public void loggedOutDatesAreAddedEditedAndDeletedLocally() {
        ActivityController<PersonalCalendar> controller = Robolectric.buildActivity(PersonalCalendar.class).setup();
        PersonalCalendar calendar = controller.get();
        // Logged out, an add still reports success, and the date is kept locally.
        assertEquals("Событие успешно добавлено!", add(calendar, "Первое"));
        add(calendar, "Второе");
        calendar.refreshTable();

        row(calendar, "Первое").getChildAt(0).performClick();
        SinglePageTemplate page = open(calendar, SinglePageTemplate.class);
        page.editPersonalDate(null);
        // Renames Первое to Третье through the event page; refreshTable then shows the row under
        // its new title.
        assertEquals("Событие успешно отредактировано!", save(open(page, AddPersonalDate.class), "Третье"));
        calendar.refreshTable();

        markAndTryToOpen(calendar, "Третье");
        // Refresh removes the struck date locally, leaving one entry; stopping the activity then
        // removes the second marked date with no refresh.
        refresh(calendar);
        assertEquals(1, personalCount());
        markAndTryToOpen(calendar, "Второе");
        controller.pause().stop();
        assertEquals(0, personalCount());
    }

    @Test
    public void loggedInWithTheServerUnreachableAnAddIsKeptAndPushedOnRefreshWhileAnEditFails() {
        logIn();
        PersonalCalendar calendar = Robolectric.buildActivity(PersonalCalendar.class).setup().get();
        // Starts a second server only to take its address, then stops it, so requests go to an
        // address with nothing listening.
        EventsServer gone = EventsServer.start();
        SoapSync.serverAddress = gone.address();
        gone.stop();
        // With the server unreachable the add still reports success, keeping the date locally.
        assertEquals("Событие успешно добавлено!", add(calendar, "Первое"));

        calendar.refreshTable();
        row(calendar, "Первое").getChildAt(0).performClick();
        SinglePageTemplate page = open(calendar, SinglePageTemplate.class);
        page.editPersonalDate(null);
        AddPersonalDate form = open(page, AddPersonalDate.class);
        // The edit, by contrast, reports the server error and leaves the form open for another
        // try.
        assertEquals("Ошибка редактирования личного события на сервере, попробуйте ещё раз!", save(form, "Второе"));
        assertFalse(form.isFinishing());

        // The local edit stays, and the next refresh with the server back adds the date there.
        SoapSync.serverAddress = server.address();
        refresh(calendar);
        assertTrue(serverDates().contains("Второе"));
        // One entry afterwards shows the kept date was pushed without being duplicated locally.
        assertEquals(1, personalCount());
    }
}
