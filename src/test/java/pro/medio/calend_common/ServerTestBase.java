package pro.medio.calend_common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.billing.BillingManager;
import app.sync.SoapSync;
import pro.medio.calend_common.Activities.MainActivity;
import pro.medio.calend_common.Activities.MainMenu;
import stubs.server.EventsServer;

/**
 * Runs each test against a fresh events server stand-in on loopback, with the app's static state
 * as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected EventsServer server;

    @Before
    public void startServer() {
        newProcess();
        server = EventsServer.start();
        SoapSync.serverAddress = server.address();
    }

    /** The app's static state as a new process has it (what the app stored on disk stays). */
    protected static void newProcess() {
        BillingManager.events.clear();
        BillingManager.userEvents.clear();
        BillingManager.moonDays.clear();
        BillingManager.nameDayDates.clear();
        BillingManager.lateDeleteIds.clear();
        BillingManager.skuDetailsMap.clear();
        BillingManager.pendingDeleteId = "";
        BillingManager.pendingDeleteType = "";
        BillingManager.selectedItemId = "-1";
        BillingManager.showAds = true;
        BillingManager.isDirty = false;
        BillingManager.dateFilter = "";
        BillingManager.isDataLoaded = false;
        BillingManager.isLoading = false;
        BillingManager.notificationTime = "12:00";
    }

    @After
    public void stopServer() {
        SoapSync.serverAddress = "";
        server.stop();
    }

    /** Runs the main looper until done holds: AsyncTasks run on real background threads here. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The app's start: the splash, its StartupTask, then the MainMenu it opens. */
    protected static MainMenu startApp() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainMenu.class, next).setup().get();
    }
}
