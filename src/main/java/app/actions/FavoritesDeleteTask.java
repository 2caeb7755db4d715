/*
 * Refreshes the favorites list. It syncs everything when both a stored login and password hash
 * exist, then saves bookmarks and removes stale ones. Afterwards it reloads the list, dismisses
 * the loading dialog and shows a success toast only when the network is available. It expects the
 * dialog to be showing already, as FavoritesSwipeRefreshListener arranges before posting it.
 */
package app.actions;

import android.util.Log;
import android.widget.Toast;

import app.billing.BillingManager;
import app.sync.SoapSync;

import pro.medio.calend_common.Activities.FavoritesPage;

public final class FavoritesDeleteTask implements Runnable {
    public final FavoritesPage page;

    public FavoritesDeleteTask(FavoritesPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        FavoritesPage page = this.page;

        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
            SoapSync.syncAll();
        }

        Log.i("APPLOG", "FavoritesPages: favorite pages delete started...");
        SoapSync.saveBookmarks();
        SoapSync.removeStaleBookmarks();
        Log.i("APPLOG", "FavoritesPages: favorite pages delete finished");

        // Data is reloaded before the loading dialog is dismissed so the list shows the pruned set.
        page.loadFavorites();
        page.loadingDialog.dismissDialog();
        if (BillingManager.isNetworkAvailable(page)) {
            Toast.makeText(page, "Данные успешно обновлены!", Toast.LENGTH_LONG).show();
        }
    }
}
