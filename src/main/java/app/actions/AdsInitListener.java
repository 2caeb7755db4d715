package app.actions;

import android.util.Log;

import com.yandex.mobile.ads.common.InitializationListener;

import pro.medio.calend_common.Activities.MainActivity;

public class AdsInitListener implements InitializationListener {
    /**
     * The activity argument is ignored, and no state is kept.
     */
    public AdsInitListener(MainActivity mainActivity) {
    }

    @Override
    public void onInitializationCompleted() {
        // work after initializing Yandex SDK
        // Completion only writes a log line.
        Log.i("APPLOG", "Yandex SDK initialized");
    }
}
