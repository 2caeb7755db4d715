/*
 * Performs a menu refresh. It syncs with the server only when both login and password hash are
 * set, then always reloads the page's events and closes the loading dialog.
 */
package app.actions;

import android.widget.Toast;

import java.util.Objects;

import app.billing.BillingManager;
import app.billing.LoadingDialog;
import app.sync.SoapSync;
import pro.medio.calend_common.Activities.MenuPageTemplate;

public final class MenuRefreshTask implements java.lang.Runnable {
    public final MenuPageTemplate page;
    public final LoadingDialog loader;
    public MenuRefreshTask(MenuPageTemplate page, LoadingDialog loader) {
        this.page = page;
        this.loader = loader;
    }

    @Override
    public void run() {
        Objects.requireNonNull(page);

        if(!BillingManager.userLogin.isEmpty()
                && !BillingManager.passwordHash.isEmpty()) {
            SoapSync.syncAll();
        }
        page.loadEvents();
        loader.dismissDialog();
        // The success toast depends only on network availability, so it also appears when no sync
        // ran.
        if(BillingManager.isNetworkAvailable(page)) {
            Toast.makeText(page, "Данные успешно обновлены!", Toast.LENGTH_LONG).show();
        }
    }
}
