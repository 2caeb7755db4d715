/*
 * Handles swipe-to-refresh on the personal calendar. The spinner is cleared at once and a new
 * LoadingDialog is shown, then PersonalCalendarRefreshTask receives that dialog 200 ms later.
 */
package app.actions;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import app.billing.LoadingDialog;
import pro.medio.calend_common.Activities.PersonalCalendar;

public final class PersonalCalendarRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final PersonalCalendar activity;
    public final SwipeRefreshLayout refreshLayout;

    public PersonalCalendarRefreshListener(PersonalCalendar activity, SwipeRefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }
    @Override
    public void onRefresh() {
        PersonalCalendar activity = this.activity;
        SwipeRefreshLayout refreshLayout = this.refreshLayout;
        Objects.requireNonNull(activity);
        refreshLayout.setRefreshing(false);
        // A fresh dialog is built for each refresh, unlike MenuRefreshListener, which reuses one
        // given at construction.
        LoadingDialog loader = new LoadingDialog(activity);
        loader.showDialog();
        new Handler().postDelayed(new PersonalCalendarRefreshTask(activity, loader), 200);
    }
}
