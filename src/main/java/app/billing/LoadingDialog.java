/*
 * Shows a non-cancelable loading dialog and arms LoadingTimeoutTask to close it after 15 seconds.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import pro.medio.calend_common.R;

public class LoadingDialog {
    public Activity activity;
    public AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.loading_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        dialog = builder.create();
        // Without a network the dialog is built but neither shown nor timed. new Handler() binds
        // to the calling thread's Looper, so this must run on a Looper thread.
        if (BillingManager.isNetworkAvailable(activity))
        {
            new Handler().postDelayed(new LoadingTimeoutTask(this),15000);
            dialog.show();
        }
    }

    public void dismissDialog() {

        // dialog is null until showDialog has run.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

}
