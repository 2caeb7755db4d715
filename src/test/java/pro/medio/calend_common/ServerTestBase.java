package pro.medio.calend_common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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
import pro.medio.calend_common.Activities.SyncPage;
import stubs.server.EventsServer;

/**
 * Runs each test against a fresh events server stand-in on loopback, with the app's static state
 * as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected EventsServer server;
    private HttpServer errorServer;

    @Before
    public void startServer() {
        newProcess();
        server = EventsServer.start();
        SoapSync.serverAddress = server.address();
    }

    /** The app's static state as a new process has it (what the app stored on disk stays). */
    protected static void newProcess() {
        BillingManager.events.clear();
        BillingManager.eventsToDelete.clear();
        BillingManager.moonDays.clear();
        BillingManager.nameDayDates.clear();
        BillingManager.lateDeleteIds.clear();
        BillingManager.skuDetailsMap.clear();
        BillingManager.userLogin = "";
        BillingManager.passwordHash = "";
        BillingManager.userId = "-1";
        BillingManager.showAds = true;
        BillingManager.isDirty = false;
        BillingManager.shownDate = "";
        BillingManager.notificationsOn = false;
        BillingManager.notificationSound = false;
        BillingManager.notificationTime = "12:00";
    }

    @After
    public void stopServer() {
        SoapSync.serverAddress = "";
        server.stop();
        if (errorServer != null) errorServer.stop(0);
    }

    /** Points the app at a server that answers every request with text, as a failing server does. */
    protected void answerEverythingWith(String text) throws IOException {
        errorServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorServer.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        errorServer.start();
        SoapSync.serverAddress = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + errorServer.getAddress().getPort();
    }

    /** Registers an account on the server through SyncPage and keeps it as SyncPage.authenticate does. */
    protected static void logIn() {
        SyncPage sync = Robolectric.buildActivity(SyncPage.class).setup().get();
        ((EditText) sync.findViewById(R.id.email_data)).setText("anna@mail.example");
        ((EditText) sync.findViewById(R.id.password_data)).setText("secret");
        assertEquals("ok", sync.postLogin("https://www.daybook.example/register/", "token"));
        BillingManager.userLogin = "anna@mail.example";
        BillingManager.passwordHash = sync.hashPassword("secret");
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The screen that from started last, built as the system would build it. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The app's start: the splash, its StartupTask, then the MainMenu it opens. */
    protected static MainMenu startApp() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainMenu.class, next).setup().get();
    }
}
