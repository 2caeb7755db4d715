/*
 * Refreshes the personal calendar. It syncs all data when a stored login and password hash exist,
 * then deletes the events marked for removal and redraws the table. Finally it dismisses the given
 * loading dialog and shows a success toast only when the network is available.
 */
package app.actions;

import android.widget.Toast;

import app.billing.BillingManager;
import app.billing.LoadingDialog;
import app.sync.SoapSync;

import pro.medio.calend_common.Activities.PersonalCalendar;

public final class PersonalCalendarRefreshTask implements Runnable {

    public final LoadingDialog loadingDialog;

    public final PersonalCalendar calendar;

    public PersonalCalendarRefreshTask(PersonalCalendar calendar, LoadingDialog loadingDialog) {
        this.calendar = calendar;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public final void run() {
        if (!BillingManager.userLogin.isEmpty() && !BillingManager.passwordHash.isEmpty())
            SoapSync.syncAll();

        calendar.deleteMarkedEvents();
        calendar.refreshTable();
        loadingDialog.dismissDialog();

        if (BillingManager.isNetworkAvailable(calendar))
            Toast.makeText(calendar, "Данные успешно обновлены!", Toast.LENGTH_LONG).show();
    }
}
