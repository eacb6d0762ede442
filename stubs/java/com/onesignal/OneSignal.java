// Stand-in for the OneSignal push service SDK (com.onesignal:OneSignal 3.x), which is not served here.
// Plain: no push at all. It keeps only the members SignIn and LogIn call and hands them a player id
// made once per process.
package com.onesignal;

import android.content.Context;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }

    private static String playerId;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Calls the handler at once with the player id; there is no push registration id. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (playerId == null)
            playerId = UUID.randomUUID().toString();
        handler.idsAvailable(playerId, null);
    }
}
