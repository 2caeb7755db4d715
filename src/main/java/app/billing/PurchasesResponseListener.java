package app.billing;

import android.text.TextUtils;

import c.a.a.a.f_2;
import c.a.a.a.h;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchasesResponseListener implements h
{
    public static final PurchasesResponseListener INSTANCE;

    @Override
    public final void a(f_2 billingResult, List purchases)
    {
        if (billingResult.a == 0 && purchases != null)
        {
            for (Purchase purchase : (List<Purchase>) purchases)
            {
                if (purchase != null
                        && TextUtils.equals("pro_version", purchase.c.optString("productId"))
                        && purchase.c.optInt("purchaseState", 1) != 4)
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
