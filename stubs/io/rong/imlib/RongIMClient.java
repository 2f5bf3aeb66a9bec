// Stand-in for the IM SDK's client together with the IM service that it talks to, kept in memory in
// this process: a store per user, and the messages that wait for users who are not connected. A
// token names its user. Callbacks run at once, on the caller's thread.
package io.rong.imlib;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d");
    private static TypingStatusListener typingStatusListener;

    private final Map<String, Store> stores = new HashMap<>();
    private final Map<String, List<Message>> queued = new HashMap<>();
    private String appKey;
    private String currentUserId;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private ConnectionStatusListener connectionStatusListener;
    private OnReceiveMessageListener receiveMessageListener;
    private ConversationStatusListener conversationStatusListener;
    private long lastSentTime;

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    /** What the service keeps for one user. */
    private static class Store {
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        int offlineMessageDuration = 7;
        String quietStartTime = "";
        int quietSpanMinutes;

        void add(Message message) {
            message.setMessageId(messages.size() + 1);
            messages.add(message);
            conversation(message.getConversationType(), message.getTargetId()).setLatestMessage(message);
        }

        Conversation conversation(Conversation.ConversationType type, String targetId) {
            return conversations.computeIfAbsent(key(type, targetId), k -> new Conversation(type, targetId));
        }

        /** The conversation's messages, newest first. */
        List<Message> messages(Conversation.ConversationType type, String targetId) {
            List<Message> list = new ArrayList<>();
            for (Message message : messages) {
                if (message.getConversationType() == type && message.getTargetId().equals(targetId)) {
                    list.add(message);
                }
            }
            list.sort(Comparator.comparingLong(Message::getSentTime).reversed());
            return list;
        }

        int unread(Conversation.ConversationType type, String targetId) {
            int count = 0;
            for (Message message : messages(type, targetId)) {
                count += message.isRead() ? 0 : 1;
            }
            return count;
        }

        /** The conversations of these types, newest first, their unread counts brought up to date. */
        List<Conversation> conversations(Conversation.ConversationType... types) {
            List<Conversation> list = new ArrayList<>();
            for (Conversation conversation : conversations.values()) {
                if (Arrays.asList(types).contains(conversation.getConversationType())) {
                    conversation.setUnreadMessageCount(unread(conversation.getConversationType(), conversation.getTargetId()));
                    list.add(conversation);
                }
            }
            list.sort(Comparator.comparingLong(Conversation::getSentTime).reversed());
            return list;
        }

        int unread(Conversation.ConversationType... types) {
            int count = 0;
            for (Conversation conversation : conversations(types)) {
                count += conversation.getUnreadMessageCount();
            }
            return count;
        }
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, String appKey) {
        INSTANCE.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingStatusListener = listener;
    }

    /** Where the service hands on the other side's typing. */
    public static TypingStatusListener getTypingStatusListener() {
        return typingStatusListener;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public void setConversationStatusListener(ConversationStatusListener listener) {
        conversationStatusListener = listener;
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus status) {
        this.status = status;
        if (connectionStatusListener != null) {
            connectionStatusListener.onChanged(status);
        }
    }

    /**
     * The token is taken as the user id without any server round trip. In the SDK the token goes
     * to the IM server, which checks it and answers the user id asynchronously.
     */
    public void connect(String token, ConnectCallback callback) {
        if (TextUtils.isEmpty(token)) {
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
            return;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        currentUserId = token;
        Store store = stores.computeIfAbsent(token, key -> new Store());
        callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(token);
        List<Message> waiting = queued.remove(token);
        for (int i = 0; waiting != null && i < waiting.size(); i++) {
            store.add(waiting.get(i));
            if (receiveMessageListener != null) {
                receiveMessageListener.onReceived(waiting.get(i), waiting.size() - 1 - i, false, true);
            }
        }
    }

    public void disconnect() {
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /**
     * Clears the user and the status only. In the SDK, logout also stops push notifications, while
     * disconnect keeps them coming.
     */
    public void logout() {
        currentUserId = null;
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** The connected user's store; null, after telling the callback, while nobody is connected. */
    private Store store(Callback callback) {
        if (status == ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            return stores.get(currentUserId);
        }
        callback.onError(ErrorCode.NOT_CONNECTED);
        return null;
    }

    /**
     * pushContent and pushData are dropped here, whereas the SDK uses them for the remote
     * notification shown to an offline receiver. The queued copy names the sender as its target
     * and is keyed by targetId as a user. A group message therefore reaches only a user whose id
     * equals the group id, as a conversation with the sender, not the group's members.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        // Sent times come from the local clock and rise by at least one per send; in the SDK they
        // are set by the server.
        lastSentTime = Math.max(System.currentTimeMillis(), lastSentTime + 1);
        message.setSenderUserId(currentUserId);
        message.setSentTime(lastSentTime);
        message.setUId(UUID.randomUUID().toString());
        message.setRead(true);
        stores.get(currentUserId).add(message);
        callback.onAttached(message);

        Gson gson = new Gson();
        Message copy = Message.obtain(currentUserId, message.getConversationType(),
                gson.fromJson(gson.toJson(message.getContent()), message.getContent().getClass()));
        copy.setSenderUserId(currentUserId);
        copy.setSentTime(lastSentTime);
        copy.setUId(message.getUId());
        copy.setCanIncludeExpansion(message.isCanIncludeExpansion());
        copy.setExpansion(message.getExpansion() == null ? null : new HashMap<>(message.getExpansion()));
        queued.computeIfAbsent(message.getTargetId(), key -> new ArrayList<>()).add(copy);
        callback.onSuccess(message);
    }

    /** No push reaches this machine, so there is no push content to show or hide. */
    public void setPushContentShowStatus(boolean isShowPushContent, OperationCallback callback) {
        // The flag is ignored and success is always reported; the SDK saves this setting on the
        // server.
        callback.onSuccess();
    }

    public void getConversationListByPage(ResultCallback<List<Conversation>> callback, long startTime, int count, Conversation.ConversationType... types) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        List<Conversation> page = new ArrayList<>();
        for (Conversation conversation : store.conversations(types)) {
            if (page.size() < count && (startTime <= 0 || conversation.getSentTime() < startTime)) {
                page.add(conversation);
            }
        }
        callback.onSuccess(page);
    }

    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        Conversation conversation = store.conversations.get(key(type, targetId));
        if (conversation != null) {
            conversation.setUnreadMessageCount(store.unread(type, targetId));
        }
        callback.onSuccess(conversation);
    }

    public void getTopConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        List<Conversation> list = store.conversations(types);
        list.removeIf(conversation -> !conversation.isTop());
        callback.onSuccess(list);
    }

    public void getBlockedConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        List<Conversation> list = store.conversations(types);
        list.removeIf(conversation -> conversation.getNotificationStatus() != Conversation.ConversationNotificationStatus.DO_NOT_DISTURB);
        callback.onSuccess(list);
    }

    /** Takes the conversation off the list; its messages stay. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.conversations.remove(key(type, targetId)) != null);
        }
    }

    public void clearConversations(ResultCallback callback, Conversation.ConversationType... types) {
        Store store = store(callback);
        if (store != null) {
            store.conversations.values().removeAll(store.conversations(types));
            callback.onSuccess(true);
        }
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = store.conversation(type, targetId);
            conversation.setTop(isTop);
            statusChanged(conversation);
            callback.onSuccess(true);
        }
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = store.conversations.get(key(type, targetId));
            callback.onSuccess(conversation == null ? Conversation.ConversationNotificationStatus.NOTIFY : conversation.getNotificationStatus());
        }
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId, Conversation.ConversationNotificationStatus notificationStatus, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Store store = store(callback);
        if (store != null) {
            Conversation conversation = store.conversation(type, targetId);
            conversation.setNotificationStatus(notificationStatus);
            statusChanged(conversation);
            callback.onSuccess(notificationStatus);
        }
    }

    private void statusChanged(Conversation conversation) {
        if (conversationStatusListener != null) {
            conversationStatusListener.onStatusChanged(new ConversationStatus[]{new ConversationStatus(conversation)});
        }
    }

    public void getOfflineMessageDuration(ResultCallback<String> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(String.valueOf(store.offlineMessageDuration));
        }
    }

    public void setOfflineMessageDuration(int days, ResultCallback<Long> callback) {
        Store store = store(callback);
        if (store != null) {
            store.offlineMessageDuration = days;
            callback.onSuccess((long) days);
        }
    }

    public void getNotificationQuietHours(GetNotificationQuietHoursCallback callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.quietStartTime, store.quietSpanMinutes);
        }
    }

    public void setNotificationQuietHours(String startTime, int spanMinutes, OperationCallback callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        if (startTime == null || !TIME.matcher(startTime).matches() || spanMinutes < 1 || spanMinutes > 1439) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        store.quietStartTime = startTime;
        store.quietSpanMinutes = spanMinutes;
        callback.onSuccess();
    }

    public void removeNotificationQuietHours(OperationCallback callback) {
        Store store = store(callback);
        if (store != null) {
            store.quietStartTime = "";
            store.quietSpanMinutes = 0;
            callback.onSuccess();
        }
    }

    private static boolean contains(Message message, String keyword) {
        return message.getContent() instanceof TextMessage && ((TextMessage) message.getContent()).getContent().contains(keyword);
    }

    public void searchConversations(String keyword, Conversation.ConversationType[] types, String[] objectNames, ResultCallback<List<SearchConversationResult>> callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        List<SearchConversationResult> results = new ArrayList<>();
        for (Conversation conversation : store.conversations(types)) {
            int matches = 0;
            for (Message message : store.messages(conversation.getConversationType(), conversation.getTargetId())) {
                if (Arrays.asList(objectNames).contains(message.getObjectName()) && contains(message, keyword)) {
                    matches++;
                }
            }
            if (matches > 0) {
                results.add(new SearchConversationResult(conversation, matches));
            }
        }
        callback.onSuccess(results);
    }

    public void searchMessages(Conversation.ConversationType type, String targetId, String keyword, int count, long beginTime, ResultCallback<List<Message>> callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        List<Message> found = new ArrayList<>();
        for (Message message : store.messages(type, targetId)) {
            if (found.size() < count && contains(message, keyword) && (beginTime <= 0 || message.getSentTime() < beginTime)) {
                found.add(message);
            }
        }
        callback.onSuccess(found);
    }

    public void getLatestMessages(Conversation.ConversationType type, String targetId, int count, ResultCallback<List<Message>> callback) {
        Store store = store(callback);
        if (store != null) {
            List<Message> messages = store.messages(type, targetId);
            callback.onSuccess(new ArrayList<>(messages.subList(0, Math.min(count, messages.size()))));
        }
    }

    public void getMessageCount(Conversation.ConversationType type, String targetId, ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.messages(type, targetId).size());
        }
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.unread(Conversation.ConversationType.values()));
        }
    }

    public void getUnreadCount(Conversation.ConversationType type, String targetId, ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.unread(type, targetId));
        }
    }

    public void getUnreadCount(Conversation.ConversationType[] types, ResultCallback<Integer> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(store.unread(types));
        }
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        syncConversationReadStatus(type, targetId, Long.MAX_VALUE, new OperationCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /** Reads what was sent in the conversation up to that time. */
    public void syncConversationReadStatus(Conversation.ConversationType type, String targetId, long timestamp, OperationCallback callback) {
        Store store = store(callback);
        if (store == null) {
            return;
        }
        for (Message message : store.messages(type, targetId)) {
            if (message.getSentTime() <= timestamp) {
                message.setRead(true);
            }
        }
        callback.onSuccess();
    }

    /** Finds a message of the connected user by its local id. */
    public void getMessage(int messageId, ResultCallback<Message> callback) {
        Store store = store(callback);
        if (store != null) {
            callback.onSuccess(messageId > 0 && messageId <= store.messages.size() ? store.messages.get(messageId - 1) : null);
        }
    }

    public void setMessageExtra(int messageId, String extra, ResultCallback<Boolean> callback) {
        getMessage(messageId, new ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message == null || !(message.getContent() instanceof TextMessage)) {
                    callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
                    return;
                }
                ((TextMessage) message.getContent()).setExtra(extra);
                callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /** Sets the expansion of every copy of the message, in each store and each queue. */
    public void updateMessageExpansion(Map<String, String> expansion, String UId, OperationCallback callback) {
        if (store(callback) == null) {
            return;
        }
        List<Message> all = new ArrayList<>();
        for (Store store : stores.values()) {
            all.addAll(store.messages);
        }
        for (List<Message> waiting : queued.values()) {
            all.addAll(waiting);
        }
        boolean found = false;
        for (Message message : all) {
            if (message.getUId() != null && message.getUId().equals(UId)) {
                message.setExpansion(new HashMap<>(expansion));
                found = true;
            }
        }
        if (found) {
            callback.onSuccess();
        } else {
            callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
        }
    }

    public abstract static class Callback {
        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> extends Callback {
        public abstract void onSuccess(T t);
    }

    public abstract static class OperationCallback extends Callback {
        public abstract void onSuccess();
    }

    public abstract static class GetNotificationQuietHoursCallback extends Callback {
        public abstract void onSuccess(String startTime, int spanMinutes);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus databaseOpenStatus);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus connectionStatus);

        /**
         * The SDK's enum has further states, such as network unavailable and kicked offline by
         * another client, which this client never enters.
         */
        enum ConnectionStatus {
            CONNECTED(0), CONNECTING(1), DISCONNECTED(2);

            private final int value;

            ConnectionStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public interface OnReceiveMessageListener {
        void onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }

    public interface ConversationStatusListener {
        void onStatusChanged(ConversationStatus[] conversationStatuses);
    }

    /**
     * Only three codes exist here; the SDK's ErrorCode lists many more.
     */
    public enum ErrorCode {
        NOT_CONNECTED(30001, "not connected"),
        PARAMETER_ERROR(33003, "parameter error"),
        MESSAGE_NOT_FOUND(33004, "message not found");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The SDK reports many more connection errors than this single one.
     */
    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT(31004);

        private final int value;

        ConnectionErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }
}
