/*
 * Delayed job posted by WifiStateControl's receiver. It closes the main menu drawer, checks the
 * network, and starts a new SyncTask on its owner only when connected.
 */
package wifi.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.core.view.GravityCompat;

import app.billing.BillingManager;

import pro.medio.calend_common.Activities.MainMenu;

public final class WifiSyncRunnable implements Runnable {

    public final WifiStateControl owner;
    public final Context context;

    public WifiSyncRunnable(WifiStateControl owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        Log.i("APPLOG", "WifiStateControl: started sync caused by Wi-Fi state change...");
        if (MainMenu.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            MainMenu.drawerLayout.closeDrawer(GravityCompat.START);
        }
        // The context must be an Activity; any other context throws ClassCastException here.
        Activity activity = (Activity) context;
        boolean connected = BillingManager.isNetworkAvailable(activity);
        Log.i("APPLOG", "WifiStateControl: current connection status: " + connected);
        if (connected) {
            // Creates a new inner SyncTask bound to owner on each run, because an AsyncTask
            // instance can execute only once.
            owner.new SyncTask().execute(activity);
        }
        Log.i("APPLOG", "WifiStateControl: finished sync caused by Wi-Fi state change");
    }
}
