/*
 * Handles pull-to-refresh on the favorites page. It swaps the layout's own spinner for the page's
 * modal loading dialog and schedules FavoritesDeleteTask to do the sync and reload.
 */
package app.actions;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pro.medio.calend_common.Activities.FavoritesPage;

public final class FavoritesSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final SwipeRefreshLayout refreshLayout;

    public final FavoritesPage page;

    public FavoritesSwipeRefreshListener(FavoritesPage page,
                                         SwipeRefreshLayout refreshLayout) {
        this.page = page;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public final void onRefresh() {
        FavoritesPage page = this.page;
        SwipeRefreshLayout refreshLayout = this.refreshLayout;

        // The swipe spinner is stopped at once, so only the loading dialog shows progress until
        // the task dismisses it.
        refreshLayout.setRefreshing(false);

        page.loadingDialog.showDialog();

        // The delete-and-sync task runs 200 ms later on the current thread's Looper, after the
        // loading dialog has been shown.
        new Handler().postDelayed(new FavoritesDeleteTask(page), 200);
    }
}
