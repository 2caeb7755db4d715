/*
 * A single shared listener for acknowledgePurchase results, created in the static initializer; it
 * logs the same message whatever the BillingResult holds.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public final class PurchaseAcknowledgedListener implements AcknowledgePurchaseResponseListener
{
    public static final PurchaseAcknowledgedListener INSTANCE;

    public final void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        Log.i("APPLOG", "Billing: purchase has been acknowledged");
    }

    static
    {
        INSTANCE = new PurchaseAcknowledgedListener();
    }
}
