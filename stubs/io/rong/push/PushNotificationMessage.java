// Stand-in for the IM SDK's push notification.
package io.rong.push;

import io.rong.imlib.model.Conversation;

/**
 * Unlike the SDK's class, this stub offers no getters for its fields.
 */
public class PushNotificationMessage {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderId;
    private final String objectName;
    private final String pushContent;
    private final String pushData;

    public PushNotificationMessage(Conversation.ConversationType conversationType, String targetId, String senderId,
                                   String objectName, String pushContent, String pushData) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderId = senderId;
        this.objectName = objectName;
        this.pushContent = pushContent;
        this.pushData = pushData;
    }
}
