/*
 * Runnable that reloads the page's events, closes the loading dialog, then shows the loading_info
 * view; the dialog stays up until loadEvents has returned.
 */
package app.actions;

import android.view.View;

import app.billing.LoadingDialog;
import pro.medio.calend_common.Activities.MenuPageTemplate;
import pro.medio.calend_common.R;

public final class HideLoadingTask implements java.lang.Runnable {
    public final MenuPageTemplate page;
    public final LoadingDialog loader;

    public HideLoadingTask(MenuPageTemplate page, LoadingDialog loader) {
        this.page = page;
        this.loader = loader;
    }
    @Override public void run() {
        {
            page.loadEvents();
            loader.dismissDialog();
            page.findViewById(R.id.loading_info)
                    .setVisibility(View.VISIBLE);
        }
    }
}
