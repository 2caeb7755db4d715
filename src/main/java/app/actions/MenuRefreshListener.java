/*
 * Handles a swipe-to-refresh on a menu page: it hides the swipe spinner, shows the loading dialog
 * and schedules MenuRefreshTask with the same page and dialog.
 */
package app.actions;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import app.billing.LoadingDialog;
import pro.medio.calend_common.Activities.MenuPageTemplate;

public final class MenuRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MenuPageTemplate page;
    public final SwipeRefreshLayout refreshLayout;
    public final LoadingDialog loader;
    public MenuRefreshListener(MenuPageTemplate page, SwipeRefreshLayout refreshLayout, LoadingDialog loader) {
        this.page = page;
        this.refreshLayout = refreshLayout;
        this.loader = loader;
    }

    @Override
    public void onRefresh() {
        Objects.requireNonNull(page);
        refreshLayout.setRefreshing(false);
        loader.showDialog();
        // new Handler() uses the calling thread's looper, so the task runs on that thread 200 ms
        // later, after the dialog has been shown.
        new Handler().postDelayed(new MenuRefreshTask(page, loader), 200);
    }
}
