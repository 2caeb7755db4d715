/*
 * Runs when the loading timeout fires and reports a failed load if the dialog is still on screen.
 */
package app.billing;

import android.app.AlertDialog;
import android.widget.Toast;

public final class LoadingTimeoutTask implements Runnable {
    public final LoadingDialog loadingDialog;

    @Override
    public final void run() {
        AlertDialog dialog = this.loadingDialog.dialog;
        // A dialog that is no longer showing is left alone and no toast appears.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                Toast.makeText(loadingDialog.activity, "Загрузка данных не удалась. Проверьте соединение с интернетом и повторите попытку.", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    public LoadingTimeoutTask(LoadingDialog loadingDialog) {
        super();
        this.loadingDialog = loadingDialog;
    }
}
