/*
 * Robolectric tests of the account flow on SyncPage, run against the server that ServerTestBase
 * provides. submit fills the e-mail and password, clicks a button, runs the posted task and
 * returns the toast it shows. The tests cover form validation and registration; logout, a taken
 * e-mail, a wrong password and a server error page; and, after newProcess, the stored account and
 * its synced bookmark and personal date coming back, including when the server is down.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.database.DataLoader;
import app.sync.SoapSync;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.SyncPage;

/** The account page: register, log in, log out, and the account on the next start. */
public class AccountTest extends ServerTestBase {

    /** Types the e-mail and password and clicks the button; returns the toast it shows. */
    static String submit(SyncPage page, int button, String email, String password) {
        ((EditText) page.findViewById(R.id.email_data)).setText(email);
        ((EditText) page.findViewById(R.id.password_data)).setText(password);
        // SyncPage posts LoginTask or RecaptchaVerifyTask with a 200 ms delay, so the looper is
        // advanced by that amount for the task to run. The second idle runs anything still queued
        // before the latest toast is read.
        page.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static SyncPage openSyncPage() {
        // setup takes the activity through create, start and resume, so onCreate has already
        // chosen the login or account form from BillingManager's login fields.
        return Robolectric.buildActivity(SyncPage.class).setup().get();
    }

    @Test
    public void registerChecksTheFormThenLogsIn() {
        SyncPage page = openSyncPage();
        // This text is 45 characters, so "a" plus it makes a 46-character e-mail and "1" plus it a
        // 46-character password. "12345" is 5 characters, and the address without "@" fails the
        // format check.
        String longText = "a234567890a234567890a234567890a234567890@2345";
        assertTrue(submit(page, R.id.register, "a" + longText, "secret1").startsWith("Вы ввели слишком длинный e-mail"));
        assertTrue(submit(page, R.id.register, "ann@mail.example", "12345").startsWith("Вы ввели слишком короткий пароль"));
        assertTrue(submit(page, R.id.register, "ann@mail.example", "1" + longText).startsWith("Вы ввели слишком длинный пароль"));
        assertTrue(submit(page, R.id.register, "ann.mail.example", "secret1").startsWith("Вы вводите несуществующий e-mail"));
        // None of the rejected forms logs in, and the loading dialog each click opened is closed
        // again.
        assertEquals("", BillingManager.userLogin);
        assertFalse(page.loadingDialog.dialog.isShowing());

        assertTrue(submit(page, R.id.register, "ann@mail.example", "secret1").startsWith("Поздравляем!"));
        assertEquals("ann@mail.example", BillingManager.userLogin);
        // The stored hash has 32 characters, the length of the lower-case hex MD5 that
        // SyncPage.hashPassword produces.
        assertEquals(32, BillingManager.passwordHash.length());
        assertEquals(View.VISIBLE, page.findViewById(R.id.logout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.register).getVisibility());
        assertFalse(page.loadingDialog.dialog.isShowing());
    }

    @Test
    public void logoutThenTakenEmailWrongPasswordAndLogin() throws Exception {
        SyncPage page = openSyncPage();
        submit(page, R.id.register, "ann@mail.example", "secret1");
        String hash = BillingManager.passwordHash;

        // Logout clears both session fields but leaves the typed e-mail in its field and shows the
        // login button. Running loadUserData on a new DataLoader finds no login, so the stored
        // account is gone too.
        page.findViewById(R.id.logout).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Вы вышли из вашего аккаунта"));
        assertEquals("", BillingManager.userLogin);
        assertEquals("", BillingManager.passwordHash);
        assertEquals("ann@mail.example", ((EditText) page.findViewById(R.id.email_data)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.login).getVisibility());
        new DataLoader(page).loadUserData();
        assertEquals("", BillingManager.userLogin);

        // Registering an address that is already registered is refused, and a wrong password fails
        // to log in; neither sets userLogin.
        assertTrue(submit(page, R.id.register, "ann@mail.example", "secret2").startsWith("E-mail, который вы вводите, уже используется"));
        assertTrue(submit(page, R.id.login, "ann@mail.example", "secret2").startsWith("Указанные вами данные не верны"));
        assertEquals("", BillingManager.userLogin);
        assertFalse(page.loadingDialog.dialog.isShowing());

        // A failing server's error page is no login either.
        answerEverythingWith("<html><body>502 Bad Gateway</body></html>");
        // While every request gets an HTML 502 page, login must treat the reply as a failure
        // rather than as an account.
        assertTrue(submit(page, R.id.login, "ann@mail.example", "secret1").startsWith("Указанные вами данные не верны"));
        assertEquals("", BillingManager.userLogin);
        // Points SoapSync.serverAddress back at the test server, so the following login gets its
        // normal answers.
        SoapSync.serverAddress = server.address();

        // The right password now logs in and yields the same hash as at registration, so the hash
        // depends only on the password.
        assertEquals("Вы успешно вошли в аккаунт ann@mail.example!", submit(page, R.id.login, "ann@mail.example", "secret1"));
        assertEquals("ann@mail.example", BillingManager.userLogin);
        assertEquals(hash, BillingManager.passwordHash);
        assertFalse(page.loadingDialog.dialog.isShowing());
    }

    @Test
    public void theAccountAndItsDataComeBackOnTheNextStart() {
        MainMenu menu = startApp();
        // Saved pages (the background save), then a bookmark and a personal date made before
        // registering: the sync after registering sends them to the account.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the executor override just above, AsyncTasks run inline, so SaveDatabaseTask has
        // stored the pages before the bookmark click.
        menu.new SaveDatabaseTask().execute();
        TableRow row = (TableRow) ((TableLayout) menu.findViewById(R.id.holidays_table)).getChildAt(0);
        ((Button) row.getChildAt(1)).performClick();
        CalendarEvent bookmarked = null;
        for (CalendarEvent e : BillingManager.events) if (e.isBookmarked) bookmarked = e;
        // A personal date on the same day, added only to the in-memory list before any account
        // exists.
        CalendarEvent personal = new CalendarEvent("Годовщина", bookmarked.date, false, "", "<p>Наша дата</p>", CalendarEvent.EventType.PERSONAL_CALENDAR);
        BillingManager.events.add(personal);
        // Registering from a fresh SyncPage runs the sync, which sends the bookmark and the
        // personal date to the new account.
        submit(openSyncPage(), R.id.register, "ann@mail.example", "secret1");
        String hash = BillingManager.passwordHash;

        // newProcess starts over, so the login, hash, userId, bookmark and personal date checked
        // below must come back from what was stored and synced.
        newProcess();
        startApp();
        assertEquals("ann@mail.example", BillingManager.userLogin);
        assertEquals(hash, BillingManager.passwordHash);
        assertEquals("1000", BillingManager.userId);
        boolean bookmarkBack = false;
        boolean personalBack = false;
        for (CalendarEvent e : BillingManager.events) {
            // A bookmark counts as restored only when the type, id and bookmark flag all match,
            // because ids alone can repeat across types.
            if (e.type == bookmarked.type && e.id == bookmarked.id && e.isBookmarked) bookmarkBack = true;
            if (e.type == CalendarEvent.EventType.PERSONAL_CALENDAR && e.title.equals("Годовщина")) personalBack = true;
        }
        assertTrue(bookmarkBack);
        assertTrue(personalBack);
        // A newly opened SyncPage shows the account form, with the logout button visible.
        assertEquals(View.VISIBLE, openSyncPage().findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void aLoggedInStartWithTheServerDownShowsTheSavedDay() {
        MainMenu menu = startApp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu.new SaveDatabaseTask().execute();
        submit(openSyncPage(), R.id.register, "ann@mail.example", "secret1");
        // With the server stopped after registering, the restarted app still reads the login from
        // local storage, and the holidays table is filled from the pages SaveDatabaseTask stored.
        server.stop();

        newProcess();
        menu = startApp();
        assertEquals("ann@mail.example", BillingManager.userLogin);
        assertTrue(((TableLayout) menu.findViewById(R.id.holidays_table)).getChildCount() > 0);
    }
}
