/*
 * Logs the user out from SyncPage. It switches to the login form, resets the stored BillingManager
 * credentials and shows a long toast saying syncing has stopped.
 */
package app.actions;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.billing.BillingManager;
import pro.medio.calend_common.Activities.SyncPage;
import pro.medio.calend_common.R;

public final class LogoutClickListener implements View.OnClickListener {
    public final SyncPage activity;

    @Override
    public final void onClick(View view) {
        // log-off action here
        this.activity.showLoginForm();
        BillingManager.userId = "-1";
        ((EditText) this.activity.findViewById(R.id.email_data)).setText(BillingManager.userLogin);
        // The setText above has already copied the old login into the email field, so the form
        // stays prefilled after userLogin is cleared.
        BillingManager.userLogin = "";
        ((EditText) this.activity.findViewById(R.id.password_data)).setText("");
        // With the hash empty, DataUpdateTask and StartupTask skip their server sync, since both
        // need a non-empty login and hash.
        BillingManager.passwordHash = "";
        String disconnectText = "Вы вышли из вашего аккаунта. Теперь ваши «Избранные события» и «Личный календарь» в приложении не синхронизируются с вашим личным кабинетом на сайте Datebook.example.";
        Toast.makeText(this.activity, disconnectText, Toast.LENGTH_LONG).show();
    }

    public LogoutClickListener(SyncPage activity) {
        this.activity = activity;
    }
}
