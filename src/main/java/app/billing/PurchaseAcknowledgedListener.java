package app.billing;

import android.util.Log;

import c.a.a.a.b_2;
import c.a.a.a.f_2;

public final class PurchaseAcknowledgedListener implements b_2
{
    public static final PurchaseAcknowledgedListener INSTANCE;

    public final void a(f_2 billingResult)
    {
        Log.i("APPLOG", "Billing: purchase has been acknowledged");
    }

    static
    {
        INSTANCE = new PurchaseAcknowledgedListener();
    }
}
