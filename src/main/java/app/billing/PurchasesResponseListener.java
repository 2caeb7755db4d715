/*
 * Receives purchase updates for the client built in BillingManager.initBilling and hands completed
 * "pro_version" purchases to handlePurchase.
 */
package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchasesResponseListener implements PurchasesUpdatedListener
{
    public static final PurchasesResponseListener INSTANCE;

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Results other than 0, or a null list, are ignored. Pending purchases are skipped. After
        // the loop the SKU details are requested again.
        if (billingResult.getResponseCode() == 0 && purchases != null)
        {
            for (Purchase purchase : (List<Purchase>) purchases)
            {
                if (purchase != null
                        && purchase.getSkus().contains("pro_version")
                        && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING)
                    BillingManager.handlePurchase(purchase);
            }
            BillingManager.querySkuDetails();
        }
    }

    static
    {
        INSTANCE = new PurchasesResponseListener();
    }
}
