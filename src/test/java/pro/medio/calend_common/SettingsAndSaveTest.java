/*
 * Each test changes state the way the app does, lets the app store it, then calls newProcess() to
 * wipe the static fields (stored data stays) and starts the app again to see what comes back.
 * Settings come back from the local table when logged out and from the server when logged in. The
 * events list and the delete list come back from the save task, or from leaving the menu. Every
 * AsyncTask runs inline, so each save has finished before the wipe.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainActivity;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.SettingsPage;

/** The notification settings and the background save, each read back on the next start. */
public class SettingsAndSaveTest extends ServerTestBase {

    @Before
    public void runTasksAtOnce() {
        // With Runnable::run as the executor, execute() does the background work on the calling
        // thread before it returns, so no save can race the newProcess() call that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Sets the notification settings and leaves the settings page, which saves them. */
    private static void leaveSettingsWith(boolean show, boolean sound, String time) {
        BillingManager.notificationsOn = show;
        BillingManager.notificationSound = sound;
        BillingManager.notificationTime = time;
        // The page is paused and stopped but never destroyed, and that is enough for its leaving
        // code to store the fields set above.
        Robolectric.buildActivity(SettingsPage.class).setup().pause().stop();
    }

    @Test
    public void settingsLoggedOutComeBackFromTheLocalTable() {
        leaveSettingsWith(true, false, "08:30");
        // "08:30" and the notificationsOn value of true differ from newProcess's "12:00" and
        // false, so these two asserts can pass only on stored values; sound false equals the
        // default and proves less.
        newProcess();
        startApp();
        assertTrue(BillingManager.notificationsOn);
        assertFalse(BillingManager.notificationSound);
        assertEquals("08:30", BillingManager.notificationTime);
    }

    @Test
    public void settingsLoggedInComeBackFromTheServer() {
        // The account is registered and logged in before the settings are left, so leaving them
        // happens for a logged-in user.
        AccountTest.submit(AccountTest.openSyncPage(), R.id.register, "ann@mail.example", "secret1");
        leaveSettingsWith(false, true, "21:15");
        newProcess();
        startApp();
        // The login must come back first, since the server read of the settings depends on it.
        assertEquals("ann@mail.example", BillingManager.userLogin);
        assertFalse(BillingManager.notificationsOn);
        assertTrue(BillingManager.notificationSound);
        assertEquals("21:15", BillingManager.notificationTime);
    }

    private static List<String> todaysEvents() {
        List<String> rows = new ArrayList<>();
        for (CalendarEvent e : BillingManager.events) {
            // Only events dated today are kept, so the list stays small and matches across both
            // starts.
            if (!e.date.equals(ViewUtils.getTodayDate())) continue;
            // Every field is joined with '|', so list equality checks each field, the bookmark
            // flag included, and the order of the events.
            rows.add(e.type + "|" + e.id + "|" + e.title + "|" + e.date + "|" + e.isFloating + "|" + e.imageUrl + "|"
                    + e.description + "|" + e.pageUrl + "|" + e.shortText + "|" + e.moonTime + "|" + e.beforeChrist + "|"
                    + e.userEventId + "|" + e.deathDate + "|" + e.isBookmarked);
        }
        return rows;
    }

    @Test
    public void theBackgroundSaveIsReadBackOnTheNextStart() {
        MainMenu menu = startApp();
        TableRow row = (TableRow) ((TableLayout) menu.findViewById(R.id.holidays_table)).getChildAt(0);
        ((Button) row.getChildAt(1)).performClick();
        // The extra delete-marked entry, with id 4242, shows that the delete list is saved along
        // with the events.
        CalendarEvent marked = new CalendarEvent("", "00000000", false, "", "", CalendarEvent.EventType.PERSONAL_CALENDAR);
        marked.id = 4242;
        BillingManager.eventsToDelete.add(marked);
        List<String> saved = todaysEvents();

        // What MainMenu's save timer runs after 10 s.
        menu.new SaveDatabaseTask().execute();
        newProcess();
        // Only the splash is set up, and its delay is not idled; the asserts below show that this
        // alone reloads both lists.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(saved, todaysEvents());
        assertEquals(1, BillingManager.eventsToDelete.size());
        assertEquals(4242, BillingManager.eventsToDelete.get(0).id);
    }

    @Test
    public void leavingTheMenuEndsItsSaveTimerAndSavesWhatItHadNot() throws Exception {
        startApp();
        // The threads alive before the second menu is built; the new menu's timer is the thread
        // not in this set whose name starts with "Timer-", as java.util.Timer names its threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        TableRow row = (TableRow) ((TableLayout) controller.get().findViewById(R.id.holidays_table)).getChildAt(0);
        ((Button) row.getChildAt(1)).performClick();
        List<String> saved = todaysEvents();

        controller.pause().stop().destroy();
        // Destroying the menu must end the timer; join waits up to 5 s, and isAlive() is then
        // false only if the thread has ended.
        timer.join(5000);
        assertFalse(timer.isAlive());
        newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The click came before any timer run, so this matches only if leaving the menu saved it.
        assertEquals(saved, todaysEvents());
    }
}
