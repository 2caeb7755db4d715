package app.actions;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.common.api.internal.BasePendingResult;

import pro.medio.calend_common.Activities.SyncPage;

public final class RecaptchaVerifyTask implements Runnable {

    public final SyncPage page;

    public RecaptchaVerifyTask(SyncPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        SyncPage page = this.page;

        c.b.a.c.i.d_2 recaptchaAppVerifier = c.b.a.c.i.c_2.d;
        c.b.a.c.d.l.d_2 apiClient = page.apiClient;
        String recaptchaKey = page.recaptchaKey;

        recaptchaAppVerifier = (c.b.a.c.g.g.i) recaptchaAppVerifier;

        // TextUtils.isEmpty rejects null and empty alike, before any job is queued on the api
        // client.
        if (TextUtils.isEmpty(recaptchaKey)) {
            throw new IllegalArgumentException("Null or empty site key in verifyWithRecaptcha");
        }
        c.b.a.c.g.g.j job = new c.b.a.c.g.g.j(apiClient, recaptchaKey);
        BasePendingResult pendingResult = apiClient.e(job);
        RegisterCallback callback = new RegisterCallback(page);

        // Delivers the result at once when it is ready, otherwise stores the callback
        synchronized (pendingResult.a) {
            b.v.f_2.l(!pendingResult.j, "Result has already been consumed.");
            b.v.f_2.l(true, "Cannot set callbacks if then() has been called.");
            boolean canceled;
            // This uses the same monitor as the outer block. Java locks are reentrant, so it does
            // not deadlock.
            synchronized (pendingResult.a) {
                canceled = pendingResult.k;
            }
            // A canceled result drops the callback: it is neither posted nor stored.
            if (!canceled) {
                if (pendingResult.c()) {
                    Handler handler = pendingResult.b_4;
                    c.b.a.c.d.l.h readyResult = pendingResult.e();
                    // Message code 1 carries the callback, paired with the ready result, to the
                    // result's handler.
                    handler.sendMessage(handler.obtainMessage(1, new Pair(callback, readyResult)));
                } else {
                    pendingResult.f = callback;
                }
            }
        }
    }
}
