package app.actions;

import pro.medio.calend_common.Activities.FavoritesPage;

/**
 * Wraps the loading dialog dismissal as a Runnable so it can be posted to a Handler.
 */
public final class FavoritesAdapterRefreshTask implements Runnable {

    public final FavoritesPage page;

    public FavoritesAdapterRefreshTask(FavoritesPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.loadingDialog.dismissDialog();
    }
}
