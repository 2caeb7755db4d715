/*
 * Handles a swipe-to-refresh on MainMenu. It clears the swipe spinner at once and shows a
 * LoadingDialog. It then either shows a centred no-connection toast or posts a DataUpdateTask to
 * run 200 ms later; that task dismisses the dialog.
 */
package app.actions;

import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import app.billing.BillingManager;
import app.billing.LoadingDialog;
import pro.medio.calend_common.Activities.MainMenu;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainMenu activity;
    public final SwipeRefreshLayout refreshLayout;

    @Override
    public final void onRefresh() {
        MainMenu mainMenu = this.activity;
        Objects.requireNonNull(mainMenu);
        // The swipe indicator is cleared right away, and the LoadingDialog shows progress from
        // here on.
        refreshLayout.setRefreshing(false);
        LoadingDialog loader = new LoadingDialog(mainMenu);
        loader.showDialog();

        if (!BillingManager.isNetworkAvailable(mainMenu)) {
            String errorText = "Не удалось загрузить информацию. Проверьте соединение с интернетом и повторите попытку";
            Toast toast = Toast.makeText(mainMenu, errorText, Toast.LENGTH_LONG);
            TextView toastTV = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
            // The message is centred only when the toast has a view with a message TextView.
            if (toastTV != null) toastTV.setGravity(Gravity.CENTER);
            toast.show();
        } else {
            // Handler() binds to the current thread's Looper, which is the UI thread for
            // onRefresh. DataUpdateTask therefore runs later on that same thread, 200 ms after the
            // dialog is shown.
            new Handler().postDelayed(new DataUpdateTask(mainMenu, loader), 200);
        }
    }

    public RefreshListener(MainMenu activity, SwipeRefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }
}
