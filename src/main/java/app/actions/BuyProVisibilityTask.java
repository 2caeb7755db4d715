/*
 * Hides and disables MainMenu's buy_pro view when BillingManager.showAds is false. It then stores
 * that view in the static MainMenu.menuView, whether or not it was hidden.
 */
package app.actions;

import android.util.Log;
import android.view.View;

import java.util.Objects;

import app.billing.BillingManager;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.R;

public final class BuyProVisibilityTask implements Runnable {
    public final MainMenu activity;

    @Override
    public final void run() {
        MainMenu baseActivity = this.activity;
        Objects.requireNonNull(baseActivity);
        if (!BillingManager.showAds) {
            Log.i("APPLOG", "MainMenu: hiding buy pro button");
            baseActivity.findViewById(R.id.buy_pro).setVisibility(View.INVISIBLE);
            baseActivity.findViewById(R.id.buy_pro).setEnabled(false);
        }

        // This runs on both branches, so menuView holds the buy_pro view even while ads are shown.
        MainMenu.menuView = baseActivity.findViewById(R.id.buy_pro);
    }

    public BuyProVisibilityTask(MainMenu activity) {
        this.activity = activity;
    }
}
