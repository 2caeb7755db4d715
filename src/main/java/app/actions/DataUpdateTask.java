/*
 * Refresh step that RefreshListener posts after a short delay. It pulls all server data through
 * SoapSync only when a login and password hash are both stored. It then redraws MainMenu's date
 * labels and closes the LoadingDialog that was opened for it.
 */
package app.actions;

import android.widget.Toast;

import java.util.Objects;

import app.billing.BillingManager;
import app.billing.LoadingDialog;
import app.sync.SoapSync;
import pro.medio.calend_common.Activities.MainMenu;

public final class DataUpdateTask implements Runnable {
    public final MainMenu activity;
    public final LoadingDialog loader;

    @Override
    public final void run() {
        Objects.requireNonNull(activity);
        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty()) {
            SoapSync.syncAll();
        }

        activity.refreshDateLabels(false);
        loader.dismissDialog();

        // The success toast depends only on connectivity at this moment, not on whether syncAll
        // ran.
        if (BillingManager.isNetworkAvailable(activity))
            Toast.makeText(activity, "Данные успешно обновлены!", Toast.LENGTH_LONG).show();
    }

    public DataUpdateTask(MainMenu activity, LoadingDialog loader) {
        this.activity = activity;
        this.loader = loader;
    }
}
