// Stand-in for the IM SDK's push listener.
package io.rong.push;

public interface PushEventListener {
    /** A push notification arrived. */
    void onNotificationMessageArrived(PushNotificationMessage message);
}
