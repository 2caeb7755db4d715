package app.billing;

import android.util.Log;

import c.a.a.a.f_2;
import c.a.a.a.j;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public final class SkuDetailsResponseHandler implements j
{
    public static final SkuDetailsResponseHandler INSTANCE;

    @Override
    public final void a(f_2 billingResult, List skuDetails)
    {
        if (billingResult.a == 0)
        {
            Log.i("APPLOG", "Billing: SKU details synced with Google.");

            for (SkuDetails details : (List<SkuDetails>) skuDetails)
                BillingManager.skuDetailsMap.put(details.b(), details);
        }
        else
            Log.i("APPLOG", "Billing: SKU details did not sync with Google. Response code:" + billingResult.a);
    }

    static
    {
        INSTANCE = new SkuDetailsResponseHandler();
    }
}
