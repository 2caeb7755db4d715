/*
 * Robolectric tests of MainMenu, the category page MenuPageTemplate and the event page
 * SinglePageTemplate, run against the events server ServerTestBase provides. Expected dates come
 * from day(offset), which is relative to the real clock. rows and text read what a page shows, and
 * openFirstRow and openCategory open pages the way a user would. The tests cover first-start
 * storage, moon time spans, the date picker, swipe refresh online and offline, loading more days,
 * the offline fallback, the person page's actions, floating holidays and BC dates.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.actions.MenuNavigation;
import app.actions.MenuRefreshListener;
import app.actions.OpenPageListener;
import app.actions.RefreshListener;
import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.CalendarEvent.EventType;
import app.billing.LoadingDialog;
import app.database.LocalDatabaseHelper;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.MenuPageTemplate;
import pro.medio.calend_common.Activities.SinglePageTemplate;

/** The day, category and event pages, fed by the events server stand-in. */
public class DayPagesTest extends ServerTestBase {

    /**
     * Returns today moved by offset days, as ddMMyyyy, the form the app's event dates take.
     * Calendar.add rolls the month and year over, so day(-5) is five days back even across a month
     * boundary.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("ddMMyyyy").format(c.getTime());
    }

    /** The texts of a table's rows, one line a row. */
    private static String rows(Activity page, int tableId) {
        TableLayout table = page.findViewById(tableId);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Children that are not TableRows are skipped. Each TextView cell of a row, buttons
            // included, adds one line.
            if (!(table.getChildAt(i) instanceof TableRow)) continue;
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView) out.append(((TextView) row.getChildAt(j)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Taps the first event title in a section, as a user opens it. */
    private static SinglePageTemplate openFirstRow(MainMenu menu, int tableId) {
        TableLayout table = menu.findViewById(tableId);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only a row's first cell is taken as its title, and the first title with a click
            // listener is clicked; rows without a clickable first cell are passed over.
            View title = table.getChildAt(i) instanceof TableRow ? ((TableRow) table.getChildAt(i)).getChildAt(0) : null;
            if (title != null && title.hasOnClickListeners()) {
                title.performClick();
                break;
            }
        }
        // open, from the base class, returns the SinglePageTemplate started by the click.
        return open(menu, SinglePageTemplate.class);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartStoresMoonAndNameDaysAndShowsTodaysSections() {
        MainMenu menu = startApp();
        SQLiteDatabase db = new LocalDatabaseHelper(menu).getReadableDatabase();
        // After the first start, moondays_table holds 30 rows and namedays_info_table at least
        // five. Moon events in memory reach at least a week ahead.
        assertEquals(30, DatabaseUtils.queryNumEntries(db, "moondays_table"));
        assertTrue(DatabaseUtils.queryNumEntries(db, "namedays_info_table") >= 5);
        String inAWeek = day(7);
        assertTrue(BillingManager.events.stream().anyMatch(e -> e.type == EventType.MOON_CALENDAR && e.date.equals(inAWeek)));

        // Moon rows begin either with a time span ("До ...") or with "Весь день", and name a lunar
        // day; the flag lets the pattern span line breaks.
        assertTrue(rows(menu, R.id.moon_calendar_table).matches("(?s)(До|Весь день).*лунный день.*"));
        SinglePageTemplate nameDay = openFirstRow(menu, R.id.name_day_table);
        // The name-day page ends its text with every name-day date of the year.
        assertTrue(text(nameDay, R.id.template_single_page_text).contains("Все даты именин в году: 24 января, 7 июня"));
    }

    @Test
    public void aDayWithThreeMoonEntriesSpansTheMiddleOneToTheThird() {
        MainMenu menu = startApp();
        String date = day(30);
        // Three moon entries on one day with increasing moonTime values; the middle entry's row
        // must read from its own time to the third entry's time.
        int[] times = {1000000000, 1000030000, 1000060000};
        for (int i = 0; i < 3; i++) {
            CalendarEvent moon = new CalendarEvent((10 + i) + "-й лунный день", date, false, "", "", EventType.MOON_CALENDAR);
            moon.id = 10 + i;
            moon.moonTime = times[i];
            BillingManager.events.add(moon);
        }
        // With this event on the following day, the last four events in the list are the three
        // moon entries and this one, which the category part below appends.
        BillingManager.events.add(new CalendarEvent("Открытие", day(31), false, "", "", EventType.SAME_DAY_EVENT));
        // The expected span is built with CalendarEvent.formatDate rather than as fixed text, so
        // the check follows whatever that method prints from index 9 on.
        String middle = "С " + CalendarEvent.formatDate(times[1]).substring(9) + " до " + CalendarEvent.formatDate(times[2]).substring(9) + " МСК";
        menu.showDate(date);
        assertTrue(rows(menu, R.id.moon_calendar_table).contains(middle));

        // The category page, as more days are added at its end.
        MenuPageTemplate page = openCategory(menu, R.id.moon_calendar);
        int n = BillingManager.events.size();
        // The page's list and rows are extended the way loading more days at the end extends them;
        // the appended rows must show the same span as MainMenu.
        page.events.addAll(BillingManager.events.subList(n - 4, n));
        for (CalendarEvent event : BillingManager.events.subList(n - 4, n)) page.addEventRow(event);
        assertTrue(rows(page, R.id.menu_page_template_table).contains(middle));
    }

    @Test
    public void pickingADateShowsThatDayAndHowFarItIs() {
        MainMenu menu = startApp();
        // Offsets of 1, 111 and -5 days; only the first value of each pair is read. The labels are
        // the expected text under the toolbar for each pick.
        int[][] picks = {{1, 0}, {111, 0}, {-5, 0}};
        String[] labels = {"Завтра", "Через 111 дней", "5 дней назад"};
        for (int i = 0; i < picks.length; i++) {
            menu.editDate(null);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String date = day(picks[i][0]);
            // DatePicker months are zero-based, so the MM part of the ddMMyyyy string is reduced
            // by one; the year comes from index 4 and the day from the first two characters.
            picker.updateDate(Integer.parseInt(date.substring(4)), Integer.parseInt(date.substring(2, 4)) - 1,
                    Integer.parseInt(date.substring(0, 2)));
            // The positive click applies the date; idling the looper lets the menu redraw for the
            // picked day before its texts are read.
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(labels[i], text(menu, R.id.date_under_toolbar));
            // The toolbar shows the full form with both flags true.
            assertEquals(ViewUtils.formatRussianDateFull(date, true, true), text(menu, R.id.toolbar_date));
        }
        // The moon section is computed for every day, so the picked day shows its own.
        assertTrue(rows(menu, R.id.moon_calendar_table).contains("лунный день"));

        // "Сегодня" puts the open picker back on today.
        menu.editDate(null);
        // MainMenuDatePickerShowListener attaches TodayDateClickListener to the neutral button in
        // onShow. The looper runs first so the click reaches that listener.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick();
        // After "Сегодня", the picker shows today's day of the month and menu.calendar today's
        // month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), menu.calendar.get(Calendar.MONTH));
    }

    @Test
    public void swipeRefreshReloadsOnlineAndWarnsOffline() {
        MainMenu menu = startApp();
        SwipeRefreshLayout swipe = menu.findViewById(R.id.swipe_refresh_layout_main_menu);
        // RefreshListener is called directly, as a swipe would call it. The looper is advanced 300
        // ms so the posted reload runs before the toast is read.
        new RefreshListener(menu, swipe).onRefresh();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("Данные успешно обновлены!", ShadowToast.getTextOfLatestToast());

        ConnectivityManager net = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh shows its warning at once, without any looper time.
        shadowOf(net).setActiveNetworkInfo(null);
        new RefreshListener(menu, swipe).onRefresh();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить информацию"));
    }

    private static MenuPageTemplate openCategory(MainMenu menu, int itemId) {
        // MenuNavigation runs directly, as if the menu item were chosen. The looper is advanced
        // 400 ms so the new page has built its list.
        new MenuNavigation(menu, itemId).run();
        MenuPageTemplate page = open(menu, MenuPageTemplate.class);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return page;
    }

    @Test
    public void categoryPageListsEightDaysAndLoadsMoreAtTheEnd() {
        MainMenu menu = startApp();
        MenuPageTemplate page = openCategory(menu, R.id.moon_calendar);
        assertEquals("Лунный календарь", text(page, R.id.toolbar_title));
        String shown = rows(page, R.id.menu_page_template_table);
        // Eight days from today each have a date heading, and every loaded event is a moon event.
        for (int offset = 0; offset < 8; offset++)
            assertTrue(shown.contains(ViewUtils.formatRussianDateFull(day(offset), false, false)));
        assertTrue(page.events.stream().allMatch(e -> e.type == EventType.MOON_CALENDAR));

        // A swipe refresh rebuilds the same list from its first date heading.
        int buttons = page.eventButtons.size();
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout_menu_page_template);
        new MenuRefreshListener(page, swipe, new LoadingDialog(page)).onRefresh();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(page.table.getChildAt(0) instanceof TableRow);
        assertEquals(shown, rows(page, R.id.menu_page_template_table));
        assertEquals(buttons, page.eventButtons.size());

        int loaded = page.events.size();
        NestedScrollView scroll = page.findViewById(R.id.menu_page_template_scroll_view);
        // The swipe layout is laid out at 480 by 800 so the scroll view has measured heights.
        // Scrolling to the child's height minus the view's height reaches the very end, which must
        // load more events.
        page.findViewById(R.id.swipe_refresh_layout_menu_page_template).layout(0, 0, 480, 800);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(page.events.size() > loaded);

        // The folk calendar's days keep their month.
        MenuPageTemplate folk = openCategory(menu, R.id.national_calendar);
        // The folk calendar's list starts with today's date heading.
        assertTrue(rows(folk, R.id.menu_page_template_table).startsWith(ViewUtils.formatRussianDateFull(day(0), false, false)));
    }

    @Test
    public void categoryPageFallsBackToStoredEventsOffline() {
        MainMenu menu = startApp();
        // Tomorrow's pages, as the app stores them; offline the page lists the stored events of its
        // type that are still to come this year.
        String tomorrow = day(1);
        // Tomorrow's pages are loaded and stored while the server still answers; once it is
        // stopped, the holidays page can use only stored events.
        SoapSync.loadPagesForPeriod(tomorrow, tomorrow, "", false);
        server.stop();
        MenuPageTemplate page = openCategory(menu, R.id.holidays);
        String shown = rows(page, R.id.menu_page_template_table);
        // Only stored events later in the current year are listed. Tomorrow appears when it is in
        // the same year as today; otherwise the page shows the load-failure text.
        if (tomorrow.endsWith(day(0).substring(4))) {
            assertTrue(shown.contains(ViewUtils.formatRussianDateFull(tomorrow, false, false)));
            assertTrue(page.events.stream().allMatch(e -> e.type == EventType.HOLIDAY));
        } else {
            assertTrue(shown.startsWith("Не удалось загрузить информацию"));
        }
    }

    @Test
    public void eventPageShowsAPersonWithAgeAndPhotoAndBookmarksCopiesAndShares() {
        MainMenu menu = startApp();
        // From here on, AsyncTasks run inline; with the looper idle below, the photo is set before
        // it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SinglePageTemplate person = openFirstRow(menu, R.id.person_table);
        // The shown event is found in BillingManager.events by its type and the title the page
        // shows, so the checks below compare against the same object.
        CalendarEvent event = BillingManager.events.stream()
                .filter(e -> e.type == EventType.PERSON && e.title.equals(text(person, R.id.template_single_page_title)))
                .findFirst().get();
        assertEquals("День рождения", text(person, R.id.template_single_page_type));
        // The date line ends in an age in years with "назад", in any of the three plural forms.
        assertTrue(text(person, R.id.template_single_page_date).matches(".* \\(\\d+ (год|года|лет) назад\\)"));
        ImageView photo = person.findViewById(R.id.template_single_page_image);
        ShadowLooper.idleMainLooper();
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

        boolean before = event.isBookmarked;
        // The bookmark button flips the flag on the event object itself, so the copy in
        // BillingManager.events changes.
        person.findViewById(R.id.bookmark_button).performClick();
        assertEquals(!before, event.isBookmarked);

        person.findViewById(R.id.copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) person.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(event.title));

        person.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser; its EXTRA_INTENT carries text ending in " — " and the event's
        // pageUrl.
        Intent chooser = shadowOf(person).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" — " + event.pageUrl));

        // With an empty pageUrl, the share button shows an error toast instead of starting the
        // chooser.
        event.pageUrl = "";
        person.findViewById(R.id.share_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Произошла ошибка"));
    }

    @Test
    public void aFloatingHolidayNamesItsYearOnceAfterComingBack() {
        MainMenu menu = startApp();
        // Created with the third constructor argument true. The page's note about a date unique to
        // each year must name today's year.
        CalendarEvent holiday = new CalendarEvent("День матери", day(0), true, "", "<p>Праздник</p>", EventType.HOLIDAY);
        new OpenPageListener(menu, holiday).onClick(null);
        ActivityController<SinglePageTemplate> page = Robolectric.buildActivity(SinglePageTemplate.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        // Pausing, stopping and restarting the page reruns start and resume; the note must still
        // name the year once and not add it again.
        page.pause().stop().restart().start().resume();
        assertEquals("Дата этого события уникальна для каждого года. Указанная дата актуальна для " + day(0).substring(4) + " года.",
                text(page.get(), R.id.template_single_page_unique_date_text));
    }

    @Test
    public void anEventBeforeChristIsMarkedSo() {
        MainMenu menu = startApp();
        // The server's one BC event falls on 20 September.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A ten-day window in the current year around that date; the first event with beforeChrist
        // set is opened.
        SoapSync.loadPagesForPeriod("1509" + year, "2509" + year, "", false);
        CalendarEvent bc = BillingManager.events.stream().filter(e -> e.beforeChrist).findFirst().get();
        new OpenPageListener(menu, bc).onClick(null);
        SinglePageTemplate page = open(menu, SinglePageTemplate.class);
        // The page marks the year 480 with " до н. э." right after the day and month.
        assertTrue(text(page, R.id.template_single_page_date).startsWith("20 сентября 480 до н. э."));
    }
}
