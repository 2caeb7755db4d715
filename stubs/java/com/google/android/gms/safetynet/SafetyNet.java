// Stand-in for SafetyNet of Google Play services (play-services-safetynet): the API to add to a
// GoogleApiClient and the reCAPTCHA call. The answer comes from Play services, a host program that
// is not here; see SafetyNetApi. Api, GoogleApiClient and GmsClient are the real play-services-base.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class SafetyNet {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("SafetyNet.API", new ClientBuilder(), new Api.ClientKey<Client>());

    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();

    private SafetyNet() {
    }

    // The client the GoogleApiClient builds for this API; it never binds, as Play services is not here.
    static final class Client extends GmsClient<IInterface> {
        Client(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            super(context, looper, 0, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.safetynet.service.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.safetynet.internal.ISafetyNetService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }
    }

    static final class ClientBuilder extends Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions> {
        @Override
        public Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            return new Client(context, looper, settings, callbacks, listener);
        }
    }
}
