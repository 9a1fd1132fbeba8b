// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal): its server is not reachable here.
// Once initWithContext and setAppId have run, the device gets a user id, as the service would
// give one, and getDeviceState().getUserId() returns it.
package com.onesignal;

import android.content.Context;

import java.util.UUID;

public class OneSignal {
    private static Context context;
    private static String userId;

    public interface OSNotificationWillShowInForegroundHandler {
    }

    public static class OSDeviceState {
        public String getUserId() {
            // Null until setAppId runs after initWithContext.
            return userId;
        }
    }

    public static void initWithContext(Context appContext) {
        context = appContext;
    }

    public static void setAppId(String appId) {
        if (context != null && userId == null) {
            userId = UUID.randomUUID().toString();
        }
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState();
    }
}
