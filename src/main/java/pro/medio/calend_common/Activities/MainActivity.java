package pro.medio.calend_common.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.actions.StartupTask;
import app.billing.BillingManager;
import app.database.DataLoader;

import androidx.appcompat.app.AppCompatActivity;

import pro.medio.calend_common.R;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // initBilling and opening the database run outside the try, so their exceptions
        // propagate; anything thrown inside the try is only printed, and StartupTask still runs.
        BillingManager.initBilling(this);
        DataLoader loader = new DataLoader(getApplicationContext());
        try {
            Log.i("APPLOG", "MainActivity: app started");
            initDimensions(); // initialize dimension-related shared variables
            Log.i("APPLOG", "MainActivity: dimensions are initialized");
            if (!BillingManager.isNetworkAvailable(this)) {
                Log.i("APPLOG", "Billing: failed to connect to Google Ads service due of no internet");
            }
            loader.loadMoonDays();
            loader.loadNameDays();
            loader.loadAllPages();
            loader.loadUserData();
            loader.loadDeletedLaterPages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Handler handler = new Handler();
        StartupTask startupTask = new StartupTask(this, loader);
        // The startup task runs 300 ms after onCreate returns, once all loader calls above
        // have finished or one of them has failed.
        handler.postDelayed(startupTask, 300);
    }

    public final void initDimensions() {
        Log.i("APPLOG", "MainActivity: dimensions initialization started...");
        BillingManager.iconSizeLayer = (int)getResources().getDimension(R.dimen.IconSizeLayer);
        getResources().getDimension(R.dimen.LoadingIconSize);
        BillingManager.marginHorizontal = (int)getResources().getDimension(R.dimen.MarginHorizontal);
        BillingManager.marginTop = (int)getResources().getDimension(R.dimen.MarginTop);
        BillingManager.dividerHeight = (int)getResources().getDimension(R.dimen.DividerHeight);
        // The divisor is half the divider height in pixels, at least 2: 3 px gives 1.5, raised to
        // 2; 8 px gives 4.
        float divisor = BillingManager.dividerHeight / 2.0f;
        if (divisor < 2) { // the divisor is at least 2
            divisor = 2;
        }
        // Each size is truncated to whole pixels, divided, then truncated again: 50 px / 4 = 12.5,
        // stored as 12.
        BillingManager.textSizeHint = (int)((int)getResources().getDimension(R.dimen.TextSizeHint) / divisor);
        BillingManager.textSizeTitle = (int)((int)getResources().getDimension(R.dimen.TextSizeTitle) / divisor);
        BillingManager.textSizeMain = (int)((int)getResources().getDimension(R.dimen.TextSizeMain) / divisor);
        BillingManager.textSizeGroupTitle = (int)((int)getResources().getDimension(R.dimen.TextSizeGroupTitle) / divisor);
        Log.i("APPLOG", "MainActivity: dimensions initialization finished");
    }
}
