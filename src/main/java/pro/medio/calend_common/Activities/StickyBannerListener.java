/*
 * Handles sticky banner events for a SinglePageTemplate. When an ad loads, it grows the template's
 * empty_space filler. When a load fails, it reissues the stored request through the template's
 * adView. It shares the template's currentBannerTry, which starts at -1 while no retries have been
 * made.
 */
package pro.medio.calend_common.Activities;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.Space;

import app.util.StringUtils;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

import app.billing.BillingManager;

import pro.medio.calend_common.R;

// Listener состояния баннера
public class StickyBannerListener implements BannerAdEventListener {
    public final SinglePageTemplate template;
    /**
     * The request built in onCreate, reused for every retry.
     */
    public final AdRequest request;

    @Override
    public void onAdLoaded() {
        Log.i("APPLOG", "Mobile sticky banner loaded");

        // Повышение высоты элемента на месте которого был наш баннерный блок
        Space space = template.findViewById(R.id.empty_space);
        ViewGroup.LayoutParams params = space.getLayoutParams();
        // Raw pixels. For example, a dividerHeight of 4 reserves 180 px above the banner.
        params.height = 45 * BillingManager.dividerHeight;
        space.setLayoutParams(params);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        // Retries happen only once: the loop below leaves currentBannerTry at 10, so any later
        // failure returns here.
        if (template.currentBannerTry > -1)
            return;

        Log.i("APPLOG", StringUtils.toBuilder("Mobile sticky banner load failed with error: ")
                .append(error.toString()).toString());
        Log.i("APPLOG", "Trying 10 more times:");
        // All ten loadAd calls are issued back to back in this loop, with no check between them.
        for(template.currentBannerTry = 0; template.currentBannerTry < 10; ++template.currentBannerTry)
            template.adView.loadAd(request);
    }

    @Override
    public void onLeftApplication() {
        Log.i("APPLOG", "User has left application");
    }

    @Override
    public void onReturnedToApplication() {
        Log.i("APPLOG", "User has return to the application");
    }

    public StickyBannerListener(SinglePageTemplate template, AdRequest request) {
        this.template = template;
        this.request = request;
    }
}
