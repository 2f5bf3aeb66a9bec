// Stand-in for the IM SDK's vendor push client: vendor push services cannot reach this machine, so it
// only keeps the config and the listener that arriving notifications would go to.
package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

public class RongPushClient {
    private static PushConfig pushConfig;
    private static PushEventListener pushEventListener;

    public static void setPushConfig(PushConfig config) {
        pushConfig = config;
    }

    public static PushConfig getPushConfig() {
        return pushConfig;
    }

    public static void setPushEventListener(PushEventListener listener) {
        pushEventListener = listener;
    }

    /** Where a vendor's receiver hands on an arriving notification. */
    public static PushEventListener getPushEventListener() {
        return pushEventListener;
    }
}
