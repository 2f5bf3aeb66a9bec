// Stand-in for the IM SDK: a conversation's top flag and notification status, as a change reports them.
package io.rong.imlib.model;

public class ConversationStatus {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final boolean isTop;
    private final Conversation.ConversationNotificationStatus notificationStatus;

    public ConversationStatus(Conversation conversation) {
        conversationType = conversation.getConversationType();
        targetId = conversation.getTargetId();
        isTop = conversation.isTop();
        notificationStatus = conversation.getNotificationStatus();
    }
}
