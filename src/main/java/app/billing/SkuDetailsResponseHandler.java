/*
 * Receives the answer to BillingManager.querySkuDetails and caches each product's details in
 * skuDetailsMap under its SKU id.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public final class SkuDetailsResponseHandler implements SkuDetailsResponseListener
{
    public static final SkuDetailsResponseHandler INSTANCE;

    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails)
    {
        // On code 0 each entry overwrites any earlier one with the same SKU, so repeated queries
        // keep one entry per product. Any other code only logs and leaves the map unchanged.
        if (billingResult.getResponseCode() == 0)
        {
            Log.i("APPLOG", "Billing: SKU details synced with Google.");

            for (SkuDetails details : (List<SkuDetails>) skuDetails)
                BillingManager.skuDetailsMap.put(details.getSku(), details);
        }
        else
            Log.i("APPLOG", "Billing: SKU details did not sync with Google. Response code:" + billingResult.getResponseCode());
    }

    static
    {
        INSTANCE = new SkuDetailsResponseHandler();
    }
}
