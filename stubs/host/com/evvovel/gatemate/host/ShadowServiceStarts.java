/*
 * Host side, for StandInGate (robolectric.properties names it): Robolectric's ContextImpl shadow
 * also lists bindService's intents among the started services. This one hands the app's
 * startService calls to StandInGate apart from its binds, and lets the first start or bind create
 * the service, so that a bind finds its binder.
 */
package com.evvovel.gatemate.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Unlike Android, a startService here creates the service but leaves onStartCommand for
 * StandInGate.runStartedServices to call.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarts extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        StandInGate.started(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        StandInGate.running(service);
        return super.bindService(service, connection, flags);
    }
}
