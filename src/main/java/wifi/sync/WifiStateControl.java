/*
 * Runs a background sync in response to broadcasts delivered to stateReceiver. The receiver
 * ignores the first broadcast, and for each later one posts a WifiSyncRunnable five seconds ahead,
 * which starts SyncTask when the network is available. SyncTask closes the main menu drawer and,
 * when logged in, sends pending personal-event deletions and a full sync. It then reinitialises
 * billing and shows or hides the menu view according to BillingManager.showAds.
 */
package wifi.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.view.GravityCompat;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.sync.SoapSync;

import java.util.ArrayList;

import pro.medio.calend_common.Activities.MainMenu;

public class WifiStateControl {

    /**
     * False until the first broadcast arrives. That broadcast only sets it to true and starts no
     * sync.
     */
    public boolean initialized = false;

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!initialized) {
                Log.i("APPLOG", "WifiStateControl: init completed.");
                initialized = true;
            } else {
                // Each later broadcast schedules its own run on a handler for the receiving
                // thread, so several quick broadcasts give several runs.
                new Handler().postDelayed(new WifiSyncRunnable(WifiStateControl.this, context), 5000);
            }
        }
    };

    public class SyncTask extends AsyncTask<Activity, Void, Integer> {
        @Override
        public Integer doInBackground(Activity... params) {
            Log.i("APPLOG", "WifiStateControl: async sync started...");
            // Views are touched on the main thread only: this method runs on a worker thread.
            params[0].runOnUiThread(() -> {
                if (MainMenu.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    MainMenu.drawerLayout.closeDrawer(GravityCompat.START);
                }
            });
            // Every user event with a non-empty title is sent for deletion. Only those the server
            // reports removed leave the local lists, and removal happens after the loop, not while
            // iterating.
            if (!BillingManager.passwordHash.isEmpty() && !BillingManager.userLogin.isEmpty()) {
                // delete all pending objects
                ArrayList<CalendarEvent> deleteEvents = new ArrayList<>();
                for (CalendarEvent cEvent : BillingManager.eventsToDelete) {
                    if (!cEvent.title.isEmpty()) {
                        // The absolute id is sent, so an id stored as -42 is deleted as 42.
                        boolean removed = SoapSync.deletePersonalEvent(Math.abs(cEvent.id));
                        if (removed) {
                            deleteEvents.add(cEvent);
                        }
                    }
                }
                // Events whose deletion succeeded leave both the pending list and the main events
                // list before syncAll runs.
                BillingManager.eventsToDelete.removeAll(deleteEvents);
                BillingManager.events.removeAll(deleteEvents);
                SoapSync.syncAll();
            }
            // Runs whether or not the user is logged in, and before the ad check below reads
            // showAds.
            BillingManager.initBilling(params[0]);

            params[0].runOnUiThread(() -> {
                if (BillingManager.showAds) {
                    if (MainMenu.menuView != null) {
                        MainMenu.menuView.setVisibility(View.VISIBLE);
                        MainMenu.menuView.setEnabled(true);
                    }
                } else {
                    if (MainMenu.menuView != null) {
                        MainMenu.menuView.setVisibility(View.INVISIBLE);
                        MainMenu.menuView.setEnabled(false);
                    }
                }
            });
            Log.i("APPLOG", "WifiStateControl: async sync finished");
            return 0;
        }
    }
}
