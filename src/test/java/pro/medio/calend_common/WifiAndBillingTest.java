/*
 * A Wi-Fi broadcast is handed straight to the receivers the menu registered, then the posted 5 s
 * delay and any AsyncTask it starts are run to the end before the checks. Logged in, a sync
 * uploads local personal dates, deletes the marked ones on the server and empties the delete list.
 * Logged out, it keeps the delete list and replaces the BillingClient only while a network is up.
 * Purchases go straight to PurchasesResponseListener.INSTANCE, and the ads go off only for a
 * purchased state, also for a menu built later.
 */
package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.PurchasesResponseListener;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.Activities.SyncPage;

/** A Wi-Fi state change syncs with the server; only a completed purchase turns the ads off. */
public class WifiAndBillingTest extends ServerTestBase {

    /**
     * A Wi-Fi state broadcast as the system delivers it to the receivers the menu registered: on a
     * device a receiver registered by an Activity gets that Activity as its context (Robolectric's
     * sendBroadcast hands over the Activity's ContextImpl instead).
     */
    private static void wifiBroadcast(MainMenu menu) {
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        for (ShadowApplication.Wrapper w : shadowOf(menu.getApplication()).getRegisteredReceivers()) {
            // Robolectric records the menu's base context for its registrations, so this match
            // picks only the menu's receivers for this action.
            if (w.context == menu.getBaseContext() && w.intentFilter.hasAction(intent.getAction())) {
                // onReceive is called directly with the menu as context, so delivery needs no
                // looper run.
                w.broadcastReceiver.onReceive(menu, intent);
            }
        }
    }

    /** The 5 s delay, then waits for the AsyncTask it may start (tasks run in order). */
    private static void runPostedSync() throws Exception {
        // Moving the main looper clock 5 s runs the runnable the receiver posted with that delay.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // SERIAL_EXECUTOR runs tasks in order, so this empty task finishes only after every task
        // queued before it; get() waits up to 20 s and throws on timeout.
        after.get(20, TimeUnit.SECONDS);
        // Runs what those tasks posted back to the main thread, such as onPostExecute.
        ShadowLooper.idleMainLooper();
    }

    /** Marks the first personal date for deletion with its delete button, as the user does. */
    private static void markFirstPersonalDate() {
        TableLayout table = Robolectric.buildActivity(PersonalCalendar.class).setup().get().calendarTable;
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Only rows whose second child is a Button are date rows; other rows are skipped, and
            // if none matches, nothing is marked.
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(1) instanceof Button) {
                ((ViewGroup) row).getChildAt(1).performClick();
                // Returns after the first click, so exactly one date is marked.
                return;
            }
        }
    }

    private static CalendarEvent personalDate(String title) {
        // Dated today, so the event falls inside the period that a sync asks for.
        return new CalendarEvent(title, ViewUtils.getTodayDate(), false, "", "  ", CalendarEvent.EventType.PERSONAL_CALENDAR);
    }

    @Test
    public void wifiChangeLoggedInDeletesMarkedDatesAndSyncs() throws Exception {
        MainMenu menu = startApp();
        logIn();
        CalendarEvent saved = personalDate("Встреча");
        // Added on the server first, so it has a server id before it is marked for deletion; the
        // next event, 4242, exists only locally.
        saved.id = SoapSync.addPersonalEvent(saved);
        BillingManager.upsertEvent(saved);
        markFirstPersonalDate();
        CalendarEvent offline = personalDate("Поход");
        offline.id = 4242;
        BillingManager.upsertEvent(offline);

        wifiBroadcast(menu);
        // Two broadcasts come before the delay is run, and the asserts still expect a single clean
        // result.
        wifiBroadcast(menu);
        runPostedSync();

        assertTrue(BillingManager.eventsToDelete.isEmpty());
        // The date string's characters from index 4 on are taken as its year, and "0101" and
        // "3112" are put in front of it to ask for the whole year.
        String year = ViewUtils.getTodayDate().substring(4);
        String onServer = SoapSync.postSoapWithCookie("https://www.events.example/soapv2/#getEventsForPeriodByType",
                SoapSync.buildPeriodRequest("0101" + year, "3112" + year, "my"), SoapSync.sessionCookie());
        // The reply is passed as the message so that a failure shows what the server holds.
        assertFalse(onServer, onServer.contains("Встреча"));
        assertTrue(onServer, onServer.contains("Поход"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.buy_pro).getVisibility());
    }

    @Test
    public void wifiChangeLoggedOutOnlyRestartsBillingAndNeedsAConnection() throws Exception {
        MainMenu menu = startApp();
        CalendarEvent marked = personalDate("Встреча");
        marked.id = 17;
        BillingManager.upsertEvent(marked);
        markFirstPersonalDate();
        // Kept so the asserts can tell, by identity, whether billing was restarted.
        BillingClient before = BillingManager.billingClient;

        wifiBroadcast(menu);
        runPostedSync();
        // The first broadcast, made with a network up, leaves the same client.
        assertSame(before, BillingManager.billingClient);

        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        wifiBroadcast(menu);
        runPostedSync();
        assertSame(before, BillingManager.billingClient);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        wifiBroadcast(menu);
        runPostedSync();
        // Only the broadcast made after the network came back replaces the client.
        assertNotSame(before, BillingManager.billingClient);
        // Logged out, the marked date stays queued for deletion.
        assertEquals(1, BillingManager.eventsToDelete.size());
        assertTrue(BillingManager.showAds);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.buy_pro).getVisibility());
    }

    /** A purchase made by this test alone, from the billing library's public JSON constructor. */
    private static Purchase purchase(int state) throws Exception {
        // The billing library reads a purchaseState of 4 as pending and any other value, 0 here,
        // as purchased.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"pro.medio.calend_common\",\"productId\":\"pro_version\","
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void adsStayOnUnpaidAndOnlyACompletedPurchaseTurnsThemOff() throws Exception {
        MainMenu menu = startApp();
        // Runs the start-up callbacks posted to the main looper before the first checks.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        View buyPro = menu.findViewById(R.id.buy_pro);
        assertTrue(BillingManager.showAds);
        assertEquals(View.VISIBLE, buyPro.getVisibility());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // A pending purchase leaves the ads on.
        PurchasesResponseListener.INSTANCE.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        assertTrue(BillingManager.showAds);
        assertEquals(View.VISIBLE, buyPro.getVisibility());

        PurchasesResponseListener.INSTANCE.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        // The change to the button is posted to the main looper, so it is run before checking it.
        ShadowLooper.idleMainLooper();
        assertFalse(BillingManager.showAds);
        assertEquals(View.INVISIBLE, buyPro.getVisibility());
        assertFalse(buyPro.isEnabled());

        // No newProcess() call comes before this, so showAds is still false and the new menu must
        // hide its button as well.
        MainMenu next = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, next.findViewById(R.id.buy_pro).getVisibility());
    }
}
