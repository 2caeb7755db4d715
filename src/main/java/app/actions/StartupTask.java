/*
 * Runs the launch sequence from MainActivity and then hands over to MainMenu. It loads user
 * settings from the server through SoapSync when credentials exist, and otherwise from the local
 * notifications_table. It then activates AppMetrica and the ads SDK, and loads pages from today to
 * seven days ahead. When that load reports success, it records today in update_info_table. The
 * DataLoader's helper is closed on both branches, so the database is unusable once run returns.
 */
package app.actions;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.MobileAds;

import app.billing.BillingManager;
import app.database.DataLoader;
import app.sync.SoapSync;
import app.ui.util.ViewUtils;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

import pro.medio.calend_common.Activities.MainActivity;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.R;

public final class StartupTask implements Runnable {
    public final MainActivity activity;
    public final DataLoader database;

    @Override
    public final void run() {
        // startup actions
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        // Settings come from SoapSync only when both userLogin and passwordHash are
        // non-empty. Otherwise they are read from notifications_table.
        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
            SoapSync.loadSettings();
            SoapSync.loadBookmarks();
            SoapSync.loadPersonalDates();
        } else {
            Objects.requireNonNull(database);
            Log.i("APPLOG", "DB: notification data loading started...");
            // No filter is used, so each row overwrites the three BillingManager fields and the
            // last row wins. An empty table leaves their earlier values.
            Cursor cursor = database.db.query("notifications_table", new String[]{"notifications_show", "notifications_sound", "notifications_time"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // A missing column throws from getColumnIndexOrThrow, and a null value throws at
                // equals. Either way the row is logged and skipped without ending the loop.
                try {
                    String show = cursor.getString(cursor.getColumnIndexOrThrow("notifications_show"));
                    String sound = cursor.getString(cursor.getColumnIndexOrThrow("notifications_sound"));
                    String notifTime = cursor.getString(cursor.getColumnIndexOrThrow("notifications_time"));
                    // Only the exact string "true" turns a flag on; "TRUE" or anything else leaves
                    // it off.
                    BillingManager.notificationsOn = show.equals("true");
                    BillingManager.notificationSound = sound.equals("true");
                    BillingManager.notificationTime = notifTime;
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.toBuilder("LOAD_CURSORNOTIF_EXCEPTION:"), "APPLOG");
                }
            }
            Log.i("APPLOG", "DB: notification data loaded");
            cursor.close();
        }
        // ads initialize
        Log.i("APPLOG", "ADS: ads initialization started...");

        YandexMetricaConfig yandexConfig = YandexMetricaConfig.newConfigBuilder(mainActivity.getString(R.string.appmetrica_api_key)).build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(mainActivity.getApplicationContext(), yandexConfig);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(mainActivity.getApplication());

        // MobileAds.initialize completes asynchronously and AdsInitListener only logs it, so the
        // next log line does not mean the SDK is ready.
        MobileAds.initialize(mainActivity, new AdsInitListener(mainActivity));
        Log.i("APPLOG", "ADS: ads initialization finished.");

        String lastUpdateDate = database.getLastPagesDate();
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls the month and year over as needed, so day 28 of a 31-day month yields day
        // 04 of the next month, formatted as ddMMyyyy.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
        if (SoapSync.loadPagesForPeriod(ViewUtils.getTodayDate(), dateFormat.format(calendar.getTime()), lastUpdateDate, true)) {
            String todayDate = ViewUtils.getTodayDate();
            // The table is emptied before the insert, so it holds a single row: today's date as
            // ViewUtils.getTodayDate returns it.
            String deleteQuery = String.format("DELETE FROM %s;", "update_info_table");
            database.db.execSQL(deleteQuery);
            String newDataQuery = String.format("INSERT INTO %s VALUES('%s')", "update_info_table", todayDate);
            database.db.execSQL(newDataQuery);
            database.helper.close();
        } else {
            database.helper.close();
        }
        Log.i("APPLOG", "MainActivity: starting main activity...");
        mainActivity.startActivity(new Intent(mainActivity, MainMenu.class));
        // The transition must be set right after startActivity to apply to it. MainActivity is
        // finished 500 ms later on this thread's Looper.
        mainActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        // finish main activity
        new Handler().postDelayed(() -> mainActivity.finish(), 500);
    }

    public StartupTask(MainActivity activity, DataLoader database) {
        this.activity = activity;
        this.database = database;
    }
}
