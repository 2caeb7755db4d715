package app.actions;

import pro.medio.calend_common.Activities.FavoritesPage;

public final class FavoritesDataReloadTask implements Runnable {

    public final FavoritesPage page;

    public FavoritesDataReloadTask(FavoritesPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // Wraps loadFavorites as a Runnable so it can be posted or delayed.
        page.loadFavorites();
    }
}
