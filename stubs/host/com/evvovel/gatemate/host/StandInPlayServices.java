/*
 * Stands in for Google Play services (the system app that answers play-services-location's client;
 * it is not present under Robolectric, where the real client fails to connect with SERVICE_INVALID
 * and a location settings check never answers). Host side only, for tests and the start program:
 *   @Config(shadows = StandInPlayServices.class)
 * makes GoogleApiClient.Builder#build return a client that connects at once and answers every call
 * put to it as a location settings check: SUCCESS, location and Bluetooth LE present and usable.
 */
package com.evvovel.gatemate.host;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class StandInPlayServices {

    @Implementation
    public GoogleApiClient build() {
        return new Client();
    }

    static class Client extends GoogleApiClient {
        private boolean connected;

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            ((BaseImplementation.ApiMethodImpl) call).setResult(new LocationSettingsResult(Status.RESULT_SUCCESS,
                    new LocationSettingsStates(true, true, true, true, true, true)));
            return call;
        }

        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public void connect() { connected = true; }
        @Override public void disconnect() { connected = false; }
        @Override public void reconnect() { connected = true; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void stopAutoManage(FragmentActivity activity) { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
