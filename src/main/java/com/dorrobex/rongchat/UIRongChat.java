/*
 * Bridges a script page to the RongIM chat SDK: each jsmethod_ call reads its arguments from a
 * UZModuleContext, calls the SDK and answers the same context through callback(), which turns
 * key/value pairs into JSON. jsmethod_init must run first; it starts the SDK and registers the
 * SDK-wide click, connection and push listeners. Those listeners, and the page listener set by
 * jsmethod_openConversation, fire through contexts that the add/set listener methods store in
 * fields, checking each for null at event time. SDK results such as conversations and messages are
 * serialized with Gson and re-parsed into org.json values before they reach the page. The static
 * params field carries the settings of the last opened conversation to code outside this instance.
 */
package com.dorrobex.rongchat;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorrobex.rongchat.common.AdaptConnectionStatus;
import com.dorrobex.rongchat.common.ConversationParams;
import com.dorrobex.rongchat.ui.plugins.ExtensionPlugins;
import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.SightMessageItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.imlib.model.UserInfo;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.push.PushEventListener;
import io.rong.push.PushNotificationMessage;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIRongChat extends UZModule {
    /**
     * Each listener field stays null until its registering jsmethod stores a context. Every event
     * path checks for null and skips that listener, so events raised before registration are
     * dropped rather than queued. A later registration replaces the earlier context.
     */
    private UZModuleContext mConnectionStatusListener;
    private UZModuleContext mPushListener;
    private UZModuleContext mPortraitClickListener;
    private UZModuleContext mBoardClickListener;
    /**
     * Stored by jsmethod_didCardMessageCellClick and fired from onMessageClick next to
     * mMessageCellListener, with the same payload in both branches.
     */
    private UZModuleContext didCardMessageCellClick;
    private UZModuleContext mQuestionCuesListener;
    private UZModuleContext mCountdownAlertListener;
    private UZModuleContext mRightMenuListener;
    private UZModuleContext mDidChatViewClosed;
    private UZModuleContext mMessageCellListener;
    /**
     * Static, so code outside this module instance can read it. Each jsmethod_openConversation
     * builds a fresh object, and only the settings of the most recent call are kept.
     */
    public static ConversationParams params;
    /**
     * Read by jsmethod_sendMessage for all three card types. Cards built in extra mode are changed
     * by jsmethod_updateMessageExtra, and cards built in expansion mode by
     * jsmethod_updateMessageExpansion. onMessageClick reads both places.
     */
    private boolean useExtra = true; // true: card data goes into the text extra, false: into the message expansion

    public UIRongChat(UZWebView webView) {
        super(webView);
    }

    /**
     * Thin wrapper that fixes the status flag, so the callers only list their key/value pairs.
     */
    public void callbackSuccess(UZModuleContext cbId, Params... params) {
        callback(cbId, true, params);
    }

    public void callbackFailed(UZModuleContext cbId, Params... params) {
        callback(cbId, false, params);
    }

    /**
     * On success the pairs become the top-level result object, so callbackSuccess(ctx,
     * params("count", 3)) delivers {count:3}. On failure the result is always {status:false} and
     * the pairs go into the separate error object, so callbackFailed(ctx, params("code", 5))
     * delivers {status:false} with error {code:5}. With no pairs, the error object is empty. A
     * repeated key keeps the last value because put overwrites. If put throws, the exception is
     * printed and the page gets no answer at all.
     */
    public void callback(UZModuleContext cbId, boolean status, Params... params) {
        try {
            if (status) {
                JSONObject result = new JSONObject();
                if (params != null) {
                    for (Params item : params) {
                        result.put(item.key, item.value);
                    }
                }
                cbId.success(result, false);
            } else {
                JSONObject result = new JSONObject();
                result.put("status", false);
                JSONObject error = new JSONObject();
                if (params != null) {
                    for (Params item : params) {
                        error.put(item.key, item.value);
                    }
                }
                cbId.error(result, error, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain key/value pair for callback(). As a non-static inner class it needs an instance of
     * this module, which the params() helper and the new Params<>(...) calls inside instance
     * methods supply.
     */
    public class Params<T> {
        public String key;
        public T value;

        public Params(String key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Reads appKey and iflyAppID from this module's feature configuration, starts the chat SDK and
     * the speech utility, then registers the sight message type and its item provider. The
     * listeners registered below read the listener fields only when an event arrives, so the
     * add/set listener methods may be called before or after this method.
     */
    public void jsmethod_init(UZModuleContext cbId) {
        final String appKey = getFeatureValue("UIRongChat", "appKey");
        RongIM.init(this.context(), appKey);
        final String iflyAppId = getFeatureValue("UIRongChat", "iflyAppID");
        SpeechUtility.createUtility(this.context(), "appid=" + iflyAppId);
        RongIM.registerMessageType(SightMessage.class);
        RongIM.registerMessageTemplate(new SightMessageItemProvider());

        // Each optional push channel is turned on only when its key is present in the call
        // arguments. The built config is installed before any listener is registered.
        PushConfig.Builder builder = new PushConfig.Builder();
        // Only an object value enables that push channel. This entry and the next object entry
        // read appId and appKey.
        if (cbId.optJSONObject("miPush") != null) {
            JSONObject miPush = cbId.optJSONObject("miPush");
            builder.enableMiPush(miPush.optString("appId"), miPush.optString("appKey"));
        }

        // huaweiPush and vivoPush are booleans. A missing key or a non-boolean value reads as
        // false and leaves that channel off.
        if (cbId.optBoolean("huaweiPush")) {
            builder.enableHWPush(true);
        }

        if (cbId.optJSONObject("meizuPush") != null) {
            JSONObject meizuPush = cbId.optJSONObject("meizuPush");
            builder.enableMeiZuPush(meizuPush.optString("appId"), meizuPush.optString("appKey"));
        }

        // Unlike the two entries that read appId and appKey, oppoPush reads appKey and appSecret.
        // A missing field is passed on as an empty string.
        if (cbId.optJSONObject("oppoPush") != null) {
            JSONObject oppoPush = cbId.optJSONObject("oppoPush");
            builder.enableOppoPush(oppoPush.optString("appKey"), oppoPush.optString("appSecret"));
        }

        if (cbId.optBoolean("vivoPush")) {
            builder.enableVivoPush(true);
        }

        RongPushClient.setPushConfig(builder.build());

        RongIM.setConversationClickListener(
                new RongIM.ConversationClickListener() {
                    @Override
                    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
                        if (mPortraitClickListener != null) {
                            callbackSuccess(mPortraitClickListener, new Params<>("userId", userInfo.getUserId()));
                        }
                        return true;
                    }

                    @Override
                    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
                        return false;
                    }

                    @Override
                    public boolean onMessageClick(Context context, View view, Message message) {
                        if (message.isCanIncludeExpansion()) {
                            JSONObject params = new JSONObject();
                            try {
                                if (message.getExpansion() != null) {
                                    // cardType is put first and then written again by the loop
                                    // when the expansion holds that key. An expansion key named
                                    // messageId would overwrite the id put on the line below.
                                    params.put("cardType", message.getExpansion().get("cardType"));
                                    params.put("messageId", message.getMessageId());
                                    for (String key : message.getExpansion().keySet()) {
                                        params.put(key, message.getExpansion().get(key));
                                    }
                                }
                                // A text message sent without card info has no extra to read.
                                if (message.getContent() instanceof TextMessage && ((TextMessage) message.getContent()).getExtra() != null) {
                                    TextMessage textMessage = (TextMessage) message.getContent();
                                    // The extra must be a JSON object string. Anything else
                                    // throws, the catch below prints the error and neither
                                    // listener fires, yet the method still returns true.
                                    JSONObject extra = new JSONObject(textMessage.getExtra());
                                    // optString gives "" for a missing cardType. Because the extra
                                    // is read after the expansion, its keys win on a clash:
                                    // expansion cardType "orderCard" and extra cardType "evaluate"
                                    // deliver "evaluate". Every extra value is delivered as a
                                    // string.
                                    params.put("cardType", extra.optString("cardType"));
                                    params.put("messageId", message.getMessageId());
                                    Iterator<String> keys = extra.keys();
                                    while(keys.hasNext()){
                                        String key = keys.next();
                                        params.put(key, extra.optString(key));
                                    }
                                }

                                if (didCardMessageCellClick != null) {
                                    didCardMessageCellClick.success(params, false);
                                }
                                if (mMessageCellListener != null) {
                                    mMessageCellListener.success(params, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else {
                            // In this branch the message cell listener fires before the card
                            // listener, the reverse of the order in the branch above.
                            if (mMessageCellListener != null) {
                                callbackSuccess(mMessageCellListener, new Params<>("messageId", message.getMessageId()));
                            }
                            if (didCardMessageCellClick != null) {
                                callbackSuccess(didCardMessageCellClick, new Params<>("messageId", message.getMessageId()));
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onMessageLinkClick(Context context, String s, Message message) {
                        return false;
                    }

                    @Override
                    public boolean onMessageLongClick(Context context, View view, Message message) {
                        return false;
                    }
                }
        );
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus connectionStatus) {
                if (mConnectionStatusListener != null) {
                    // The SDK's numeric status goes through AdaptConnectionStatus, and the page
                    // receives only the resulting text. jsmethod_getConnectionStatus uses the same
                    // mapping.
                    String status = AdaptConnectionStatus.fromValue(connectionStatus.getValue()).getMsg();
                    callbackSuccess(mConnectionStatusListener, new Params<>("connectionStatus", status));
                }
            }
        });
        RongPushClient.setPushEventListener(new PushEventListener() {
            @Override
            public void onNotificationMessageArrived(PushNotificationMessage message) {
                if (mPushListener != null) {
                    try {
                        // The push message is serialized with Gson and re-parsed so that
                        // callback() can nest it as a JSON object under "message". A parse failure
                        // prints the error and skips this notification.
                        callbackSuccess(mPushListener, params("message", new JSONObject(new Gson().toJson(message))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Answers {status:true} right away, without waiting for a connection; connecting is a
        // separate step through jsmethod_connect.
        callbackSuccess(cbId, new Params<>("status", true));
    }

    public void jsmethod_connect(final UZModuleContext uzContext) {
        // The token argument goes to the SDK as given, and a missing key yields an empty string.
        // On success the page gets status and the connected user's id. On error it gets the
        // numeric connection error code. The database-opened event is ignored.
        RongIM.connect(uzContext.optString("token"), new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String s) {
                callbackSuccess(uzContext, new Params<>("status", true), new Params<>("userId", s));
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode e) {
                callbackFailed(uzContext, new Params<>("code", e.getValue()));
            }

            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {

            }
        });
    }

    /**
     * Neither disconnect nor logout answers the calling context.
     */
    public void jsmethod_disconnect(UZModuleContext cbId) {
        RongIM.getInstance().disconnect();
    }

    public void jsmethod_logout(UZModuleContext cbId) {
        RongIM.getInstance().logout();
    }

    public void jsmethod_setConnectionStatusListener(UZModuleContext cbId) {
        // Kept until replaced. It fires on every status change once jsmethod_init has registered
        // the SDK listener.
        mConnectionStatusListener = cbId;
    }

    public void jsmethod_getConnectionStatus(UZModuleContext cbId) {
        // Synchronous: it reads the SDK's current status and answers at once, with the same text
        // mapping as the change listener.
        RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIM.getInstance().getCurrentConnectionStatus();
        callbackSuccess(cbId,
                params("connectionStatus",
                        AdaptConnectionStatus.fromValue(status.getValue()).getMsg()));
    }

    public void jsmethod_getCurrentUserId(UZModuleContext cbId) {
        String userId = RongIM.getInstance().getCurrentUserId();
        callbackSuccess(cbId,
                params("currentUserId",
                        userId));
    }

    public <T> Params params(String key, T value) {
        return new Params<T>(key, value);
    }

    public void jsmethod_pushListener(UZModuleContext cbId) {
        mPushListener = cbId;
    }

    /**
     * Matches the exact, case-sensitive names below. Any other string, including "" and "Group",
     * returns null, and that null is placed into the type arrays the callers build. "appService"
     * maps to APP_PUBLIC_SERVICE and "publicService" to PUBLIC_SERVICE.
     */
    public Conversation.ConversationType convertType(String e) {
        if ("private".equals(e)) {
            return Conversation.ConversationType.PRIVATE;
        } else if ("discussion".equals(e)) {
            return Conversation.ConversationType.DISCUSSION;
        } else if ("group".equals(e)) {
            return Conversation.ConversationType.GROUP;
        } else if ("chatroom".equals(e)) {
            return Conversation.ConversationType.CHATROOM;
        } else if ("customerService".equals(e)) {
            return Conversation.ConversationType.CUSTOMER_SERVICE;
        } else if ("system".equals(e)) {
            return Conversation.ConversationType.SYSTEM;
        } else if ("appService".equals(e)) {
            return Conversation.ConversationType.APP_PUBLIC_SERVICE;
        } else if ("publicService".equals(e)) {
            return Conversation.ConversationType.PUBLIC_SERVICE;
        } else if ("pushService".equals(e)) {
            return Conversation.ConversationType.PUSH_SERVICE;
        }
        return null;
    }

    /**
     * Only this method and jsmethod_syncConversationReadStatus trim the type names. Here " group "
     * becomes GROUP, while the other list methods would turn it into null. count defaults to 10
     * and startTime to 0 when absent.
     */
    public void jsmethod_getConversationList(final UZModuleContext uzContext) {
        final JSONArray conversationTypes = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType[] types = new Conversation.ConversationType[conversationTypes.length()];
        for (int i = 0; i < conversationTypes.length(); i++) {
            types[i] = convertType(conversationTypes.optString(i).trim());
        }
        int count = uzContext.optInt("count", 10);
        long startTime = uzContext.optLong("startTime");
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // A null list becomes an empty array, so the page always gets a conversationList
                // key. Otherwise the list is serialized with Gson and re-parsed. If that parse
                // fails, the error is printed and no answer is sent.
                if (conversations == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("conversationList",
                                    array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(conversations));
                    callbackSuccess(uzContext, new Params<>("conversationList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        }, startTime, count, types);
    }

    /**
     * A null conversation is answered as an empty object under "conversation" instead of as a
     * failure.
     */
    public void jsmethod_getConversation(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        RongIMClient.getInstance().getConversation(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                if (conversation == null) {
                    JSONObject c = new JSONObject();
                    callbackSuccess(uzContext, new Params<>("conversation",
                            c));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONObject c = new JSONObject(g.toJson(conversation));
                    callbackSuccess(uzContext, new Params<>("conversation",
                            c));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    /**
     * Same flow as jsmethod_getConversationList but without trimming the type names and without
     * paging.
     */
    public void jsmethod_getTopConversationList(final UZModuleContext uzContext) {
        final JSONArray conversationTypes = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType[] types = new Conversation.ConversationType[conversationTypes.length()];
        for (int i = 0; i < conversationTypes.length(); i++) {
            types[i] = convertType(conversationTypes.optString(i));
        }
        RongIMClient.getInstance().getTopConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("conversationList",
                                    array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(conversations));
                    callbackSuccess(uzContext, new Params<>("conversationList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        }, types);
    }

    /**
     * Lists the conversations of the given types that the SDK reports as blocked, using the same
     * empty-array handling for a null result.
     */
    public void jsmethod_getBlockedConversationList(final UZModuleContext uzContext) {
        JSONArray conversationTypes = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType[] types = new Conversation.ConversationType[conversationTypes.length()];
        for (int i = 0; i < conversationTypes.length(); i++) {
            types[i] = convertType(conversationTypes.optString(i));
        }
        RongIMClient.getInstance().getBlockedConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("conversationList",
                                    array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(conversations));
                    callbackSuccess(uzContext, new Params<>("conversationList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        }, types);
    }

    /**
     * Forwards the SDK's Boolean as status. A failure carries no error code, only the
     * {status:false} result.
     */
    public void jsmethod_removeConversation(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        RongIMClient.getInstance().removeConversation(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callbackSuccess(uzContext, new Params<>("status", aBoolean));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        });
    }

    /**
     * When conversationTypes is absent, six default types are cleared: private, group, discussion,
     * system, customerService and chatroom. The service types are not in that set and must be
     * named explicitly. An empty array is kept as given and passes zero types.
     */
    public void jsmethod_clearConversations(final UZModuleContext uzContext) {
        JSONArray jsonArray = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType types[];
        if (jsonArray == null) {
            jsonArray = new JSONArray();
            jsonArray.put("private");
            jsonArray.put("group");
            jsonArray.put("discussion");
            jsonArray.put("system");
            jsonArray.put("customerService");
            jsonArray.put("chatroom");
        }
        types = new Conversation.ConversationType[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            types[i] = convertType(jsonArray.optString(i));
        }
        RongIMClient.getInstance().clearConversations(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                callbackSuccess(uzContext, new Params<>("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        }, types);
    }

    /**
     * Answers status true whatever Boolean the SDK returns, unlike jsmethod_removeConversation,
     * which passes it through.
     */
    public void jsmethod_setConversationToTop(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        boolean isTop = uzContext.optBoolean("isTop");
        RongIMClient.getInstance().setConversationToTop(convertType(conversationType), targetId, isTop, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callbackSuccess(uzContext, new Params<>("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        });
    }

    public void jsmethod_getConversationNotificationStatus(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        RongIMClient.getInstance().getConversationNotificationStatus(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                // isBlocked is true only for DO_NOT_DISTURB. Every other notification status reads
                // as not blocked.
                callbackSuccess(uzContext, new Params<>("status", true), new Params<>("isBlocked",
                        conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_setConversationNotificationStatus(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        // A missing or false isBlocked sends NOTIFY, so calling this without the key re-enables
        // notifications.
        boolean isBlocked = uzContext.optBoolean("isBlocked");
        Conversation.ConversationNotificationStatus status = Conversation.ConversationNotificationStatus.NOTIFY;
        if (isBlocked) {
            status = Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
        }
        RongIMClient.getInstance().setConversationNotificationStatus(convertType(conversationType), targetId, status, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                callbackSuccess(uzContext, new Params<>("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getOfflineMessageDuration(final UZModuleContext uzContext) {
        RongIMClient.getInstance().getOfflineMessageDuration(new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                callbackSuccess(uzContext, new Params<>("duration", s));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_setOfflineMessageDuration(final UZModuleContext uzContext) {
        // duration defaults to 1. The SDK's Long result is turned into a string under "time". The
        // failure key here is errCode, not code as in most other methods.
        int duration = uzContext.optInt("duration", 1);
        RongIMClient.getInstance().setOfflineMessageDuration(duration, new RongIMClient.ResultCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                callbackSuccess(uzContext, new Params<>("status", true), new Params<>("time", aLong+""));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("errCode", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getNotificationQuietHours(final UZModuleContext uzContext) {
        RongIMClient.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override
            public void onSuccess(String startTime, int spanMinutes) {
                // startTime is passed on as the SDK's string and spanMinutes as its int, next to
                // status true.
                callbackSuccess(uzContext, new Params<>("status", true), new Params<>("startTime", startTime), new Params<>("spanMinutes", spanMinutes));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_setNotificationQuietHours(final UZModuleContext uzContext) {
        // startTime goes to the SDK unchanged, and a missing spanMinutes becomes 0.
        String startTime = uzContext.optString("startTime");
        int spanMinutes = uzContext.optInt("spanMinutes");
        RongIMClient.getInstance().setNotificationQuietHours(startTime, spanMinutes, statusCallback(uzContext));
    }

    public void jsmethod_removeNotificationQuietHours(final UZModuleContext uzContext) {
        RongIMClient.getInstance().removeNotificationQuietHours(statusCallback(uzContext));
    }

    /**
     * Local notifications are silenced by quiet hours over the whole day.
     */
    public void jsmethod_disableLocalNotification(final UZModuleContext uzContext) {
        // Starting at 00:00:00, a span of 1439 minutes reaches 23:59, one minute short of a full
        // 1440.
        RongIMClient.getInstance().setNotificationQuietHours("00:00:00", 1439, statusCallback(uzContext));
    }

    /**
     * Same call as jsmethod_removeNotificationQuietHours, so enabling local notifications also
     * removes any quiet hours set by jsmethod_setNotificationQuietHours.
     */
    public void jsmethod_enableLocalNotification(final UZModuleContext uzContext) {
        RongIMClient.getInstance().removeNotificationQuietHours(statusCallback(uzContext));
    }

    /**
     * Answers {status:true} on success, and the error's code on failure.
     */
    private RongIMClient.OperationCallback statusCallback(final UZModuleContext uzContext) {
        return new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                callbackSuccess(uzContext, new Params<>("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        };
    }

    /**
     * Both conversationTypes and objectNames are read as arrays. The object names go to the SDK as
     * plain strings, and the keyword is passed unchanged.
     */
    public void jsmethod_searchConversations(final UZModuleContext uzContext) {
        JSONArray conversationTypes = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType[] types = new Conversation.ConversationType[conversationTypes.length()];
        for (int i = 0; i < conversationTypes.length(); i++) {
            types[i] = convertType(conversationTypes.optString(i));
        }
        JSONArray objectNames = uzContext.optJSONArray("objectNames");
        String[] names = new String[objectNames.length()];
        for (int i = 0; i < objectNames.length(); i++) {
            names[i] = objectNames.optString(i);
        }
        String keyword = uzContext.optString("keyword");
        RongIMClient.getInstance().searchConversations(keyword, types, names, new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            @Override
            public void onSuccess(List<SearchConversationResult> conversations) {
                if (conversations == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("conversationList",
                                    array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(conversations));
                    callbackSuccess(uzContext, new Params<>("conversationList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_searchMessages(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        String keyword = uzContext.optString("keyword");
        // count has no default here and a missing key gives 0, while jsmethod_getLatestMessages
        // defaults to 10. beginTime defaults to 0.
        int count = uzContext.optInt("count");
        long beginTime = uzContext.optLong("beginTime");
        RongIMClient.getInstance().searchMessages(convertType(conversationType), targetId, keyword, count, beginTime, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (messages == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("messageList",
                                    array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(messages));
                    callbackSuccess(uzContext, new Params<>("messageList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getLatestMessages(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        // Returns up to count of the newest local messages in the conversation, using the same
        // empty-array handling for a null list. Errors are logged before the failure is sent.
        int count = uzContext.optInt("count", 10);
        RongIMClient.getInstance().getLatestMessages(convertType(conversationType), targetId, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (messages == null) {
                    JSONArray array = new JSONArray();
                    callbackSuccess(uzContext, new Params<>("messageList",
                            array));
                    return;
                }
                Gson g = new Gson();
                try {
                    JSONArray array = new JSONArray(g.toJson(messages));
                    callbackSuccess(uzContext, new Params<>("messageList",
                            array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.i("Xdebug", "msg: " + errorCode.getMessage());
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getMessageCount(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        // Answers the SDK's Integer directly under "count".
        RongIMClient.getInstance().getMessageCount(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                callbackSuccess(uzContext, new Params<>("count", integer));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getTotalUnreadCount(final UZModuleContext uzContext) {
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                callbackSuccess(uzContext, new Params<>("totalUnreadCount", integer));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    public void jsmethod_getUnreadCount(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        RongIMClient.getInstance().getUnreadCount(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                callbackSuccess(uzContext, new Params<>("unreadCount", integer));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    /**
     * Sums unread messages across all the listed types. Each name goes through convertType without
     * trimming.
     */
    public void jsmethod_getUnreadCountByConversationTypes(final UZModuleContext uzContext) {
        JSONArray conversationTypes = uzContext.optJSONArray("conversationTypes");
        Conversation.ConversationType[] types = new Conversation.ConversationType[conversationTypes.length()];
        for (int i = 0; i < conversationTypes.length(); i++) {
            types[i] = convertType(conversationTypes.optString(i));
        }
        RongIMClient.getInstance().getUnreadCount(types, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                callbackSuccess(uzContext, new Params<>("unreadCount", integer));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext, new Params<>("code", errorCode.getValue()));
            }
        });
    }

    /**
     * Answers status true without checking the SDK's Boolean, and a failure carries no code.
     */
    public void jsmethod_clearMessagesUnreadStatus(final UZModuleContext uzContext) {
        String conversationType = uzContext.optString("conversationType");
        String targetId = uzContext.optString("targetId");
        RongIMClient.getInstance().clearMessagesUnreadStatus(convertType(conversationType), targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callbackSuccess(uzContext, new Params<>("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        });
    }

    /**
     * Always opens a private conversation. The extension plugins are registered first, then the
     * static params are rebuilt, and only then is the page started, so that the new settings are
     * in place before it opens. The page listener is assigned right after the start call.
     */
    public void jsmethod_openConversation(final UZModuleContext uzContext) {
        boolean videoVoip = uzContext.optBoolean("videoVoip");
        JSONArray addButtons = uzContext.optJSONArray("addButtons");
        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
        registerExtensionPlugin(uzContext, videoVoip, addButtons, conversationType);

        String targetId = uzContext.optString("targetId");
        String title = uzContext.optString("title");
        // The key is spelled coutdownSeconds here and in hasCountdown. With the key absent,
        // hasCountdown is false and onlineCountDown is 100. With {coutdownSeconds:30},
        // hasCountdown is true and onlineCountDown is 30.
        int countdownSeconds = uzContext.optInt("coutdownSeconds",100);
        String online = uzContext.optString("online");
        JSONObject topBusinessCard = uzContext.optJSONObject("topBusinessCard");
        JSONArray chatQuestionCues = uzContext.optJSONArray("chatQuestionCues");
        // Defaults used when no topBusinessCard is given. The grade and totality fields of
        // topBusinessCard fall back to the same values when they are missing.
        String grade = "4.5";
        String numbers = "12345";
        String portrait = "";

        params = new ConversationParams();
        params.hasCountdown = !uzContext.isNull("coutdownSeconds");
        params.showSettingBtn = uzContext.optBoolean("showSettingBtn");

        if (topBusinessCard != null) {
            grade = topBusinessCard.optString("grade", "4.5");
            numbers = topBusinessCard.optString("totality", "12345");
            portrait = topBusinessCard.optString("portrait");
            params.hasBusinessCard = true;
        } else {
            params.hasBusinessCard = false;
        }

        params.nickName = title;
        params.online = online;
        // isOnline is set true only for an exact match with the literal below. Any other value
        // leaves it as the new ConversationParams had it, while the raw string is still kept in
        // params.online.
        if (!TextUtils.isEmpty(online)) {
            if ("在线".equals(online)) {
                params.isOnline = true;
            }
        }
        params.onlineCountDown = countdownSeconds;
        params.grade = grade;
        params.numbers = numbers;
        params.commonPhrase = chatQuestionCues;
        params.videoVoip = videoVoip;
        params.portrait = portrait;
        params.targetId = targetId;
        // isNeedAlert defaults to true, so the alert is on unless the page passes false.
        params.isNeedAlert = uzContext.optBoolean("isNeedAlert", true);
        RongIM.getInstance().startConversation(this.context(), conversationType, targetId, "", null);
        // Routes page events to the stored contexts. A complaint click goes to the right menu
        // listener as index 0, and a common phrase click goes to the question cues listener with
        // its index. Dialog cancel and buy go to the countdown listener as 0 and 1. Page
        // destruction sends an empty object to the closed listener.
        ConversationActivity.mOnConversationPageListener = new ConversationActivity.OnConversationPageListener() {
            @Override
            public void onComplaintBtnClick() {
                if (mRightMenuListener != null) {
                    callbackSuccess(mRightMenuListener, new Params<>("index", 0));
                }
            }

            @Override
            public void onCommonPhraseClick(int index) {
                if (mQuestionCuesListener != null) {
                    callbackSuccess(mQuestionCuesListener, new Params<>("index", index));
                }
            }

            @Override
            public void onDialogCancel() {
                if (mCountdownAlertListener != null) {
                    callbackSuccess(mCountdownAlertListener, new Params<>("index", 0));
                }
            }

            @Override
            public void onDialogBuy() {
                if (mCountdownAlertListener != null) {
                    callbackSuccess(mCountdownAlertListener, new Params<>("index", 1));
                }
            }

            @Override
            public void onPageDestroy() {
                if (mDidChatViewClosed != null) {
                    callbackSuccess(mDidChatViewClosed);
                }
            }
        };
    }

    public void jsmethod_closeConversation(final UZModuleContext uzContext) {
        ConversationActivity.close();
    }

    /**
     * Removes every registered extension module and registers a single ExtensionPlugins built from
     * this call's options. It captures mBoardClickListener as it is now, so
     * jsmethod_addBoardClickListener must come before jsmethod_openConversation to reach that
     * page. When the SDK returns no module list, nothing is registered.
     */
    private void registerExtensionPlugin(UZModuleContext uzContext, boolean videoVoip,
                                         JSONArray addButtons, Conversation.ConversationType conversationType) {
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        if (moduleList != null) {
            // replace all registered extension modules with this module's plugins
            for (IExtensionModule module : moduleList) {
                RongExtensionManager.getInstance().unregisterExtensionModule(module);
            }

            ExtensionPlugins plugins = new ExtensionPlugins(uzContext, videoVoip, addButtons, mBoardClickListener);
            RongExtensionManager.getInstance().registerExtensionModule(plugins);
        }
    }

    public void jsmethod_addBoardClickListener(UZModuleContext uzContext) {
        mBoardClickListener = uzContext;
    }

    public void jsmethod_addNeedUserInfoListener(final UZModuleContext uzContext) {
        // The provider returns null, so the SDK gets no user info synchronously. Instead, each
        // request sends the user id to the page, which can then supply the data through
        // jsmethod_refreshUserInfoCache or the set methods.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                callbackSuccess(uzContext, new Params<>("userId", s));
                return null;
            }
        }, true);
    }

    public void jsmethod_setCurrentUserInfo(UZModuleContext uzContext) {
        String userId = uzContext.optString("userId");
        String nickname = uzContext.optString("nickname");
        String portraitUri = uzContext.optString("portraitUri");
        String extra = uzContext.optString("extra");
        // Missing keys read as "", so an absent portraitUri becomes an empty Uri rather than null.
        UserInfo userInfo = new UserInfo(userId, nickname, Uri.parse(portraitUri));
        userInfo.setExtra(extra);
        RongIM.getInstance().setCurrentUserInfo(userInfo);
    }

    public void jsmethod_setUserInfo(UZModuleContext uzContext) {
        String userId = uzContext.optString("userId");
        String nickname = uzContext.optString("nickname");
        String portraitUri = uzContext.optString("portraitUri");
        String extra = uzContext.optString("extra");
        // Same steps as jsmethod_setCurrentUserInfo, including the final call, so it also sets the
        // current user's info.
        UserInfo userInfo = new UserInfo(userId, nickname, Uri.parse(portraitUri));
        userInfo.setExtra(extra);
        RongIM.getInstance().setCurrentUserInfo(userInfo);
    }

    public void jsmethod_refreshUserInfoCache(UZModuleContext uzContext) {
        String userId = uzContext.optString("userId");
        String nickname = uzContext.optString("nickname");
        String portraitUri = uzContext.optString("portraitUri");
        String extra = uzContext.optString("extra");
        UserInfo userInfo = new UserInfo(userId, nickname, Uri.parse(portraitUri));
        userInfo.setExtra(extra);
        // Sends the built info to the SDK's user info cache. No answer is sent to the page.
        RongIM.getInstance().refreshUserInfoCache(userInfo);
    }

    public void jsmethod_clearUserInfoCache(UZModuleContext uzContext) {
        // Calls uninit on the user info manager and answers nothing.
        RongUserInfoManager.getInstance().uninit();
    }

    public void jsmethod_getUserInfoCache(UZModuleContext uzContext) {
        String userId = uzContext.optString("userId");
        // A cache miss still answers with success and empty strings. A null portrait becomes "". A
        // null extra removes the key from the result, because JSONObject.put with a null value
        // removes the mapping.
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
        if (userInfo != null) {
            callbackSuccess(uzContext, new Params<>("nickname", userInfo.getName()), new Params<>("portraitUri", userInfo.getPortraitUri()!=null?userInfo.getPortraitUri().toString():""), new Params<>("extra", userInfo.getExtra()));
        } else {
            callbackSuccess(uzContext, new Params<>("nickname", ""), new Params<>("portraitUri", ""), new Params<>("extra", ""));
        }
    }

    public void jsmethod_addPortraitClickListener(UZModuleContext uzContext) {
        this.mPortraitClickListener = uzContext;
    }

    /**
     * Sends a private text message. cardType defaults to "orderCard", and the three string checks
     * are exclusive, so at most one card branch runs. Any other cardType sends plain text without
     * the expansion flag, and onMessageClick then takes its messageId-only path.
     */
    public void jsmethod_sendMessage(final UZModuleContext uzContext) {
        String text = uzContext.optString("text");
        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
        String targetId = uzContext.optString("targetId");
        TextMessage textMessage = TextMessage.obtain(text);
        Message message = Message.obtain(targetId, conversationType,
                textMessage);

        String cardType = uzContext.optString("cardType", "orderCard");
        if ("businessCard".equals(cardType)) {
            message.setCanIncludeExpansion(true);
            // Without bizInfo the message is still flagged for expansion but carries no card data.
            JSONObject bizInfo = uzContext.optJSONObject("bizInfo");
            if (bizInfo != null) {
                Map<String, String> expansion = new HashMap<String, String>();
                expansion.put("cardType", "businessCard");
                expansion.put("bizName", bizInfo.optString("bizName"));
                expansion.put("bizGrade", bizInfo.optString("bizGrade"));
                expansion.put("bizTotality", bizInfo.optString("bizTotality"));
                expansion.put("bizId", bizInfo.optString("bizId"));
                // In extra mode, bizPortrait goes into the JSON extra with the other fields.
                // Otherwise the expansion map omits bizPortrait and the portrait string replaces
                // the message text.
                if (useExtra) {
                    expansion.put("bizPortrait", bizInfo.optString("bizPortrait"));
                    Gson gson = new Gson();
                    textMessage.setExtra(gson.toJson(expansion));
                } else {
                    message.setExpansion(expansion);
                    textMessage.setContent(bizInfo.optString("bizPortrait"));
                }
            }
        }
        if ("orderCard".equals(cardType)) {
            message.setCanIncludeExpansion(true);
            // With the default cardType and no orderInfo, the message is flagged for expansion but
            // sends only its text.
            JSONObject orderInfo = uzContext.optJSONObject("orderInfo");
            if (orderInfo != null) {
                Map<String, String> expansion = new HashMap<String, String>();
                expansion.put("cardType", "orderCard");
                expansion.put("orderName", orderInfo.optString("orderName"));
                expansion.put("orderNumber", orderInfo.optString("orderNumber"));
                expansion.put("orderAmount", orderInfo.optString("orderAmount"));
                expansion.put("orderState", orderInfo.optString("orderState"));
                expansion.put("title", orderInfo.optString("title"));
                if (useExtra) {
                    Gson gson = new Gson();
                    textMessage.setExtra(gson.toJson(expansion));
                } else {
                    message.setExpansion(expansion);
                }
            }
        }
        if ("evaluate".equals(cardType)) {
            message.setCanIncludeExpansion(true);
            // The map is built even without evaluateInfo, so an evaluate card always carries at
            // least cardType; orderNumber is added only when evaluateInfo is present.
            Map<String, String> expansion = new HashMap<String, String>();
            expansion.put("cardType", "evaluate");
            JSONObject evaluateInfo = uzContext.optJSONObject("evaluateInfo");
            if (evaluateInfo != null) {
                expansion.put("orderNumber", evaluateInfo.optString("orderNumber"));
            }
            if (useExtra) {
                Gson gson = new Gson();
                textMessage.setExtra(gson.toJson(expansion));
            } else {
                message.setExpansion(expansion);
            }
        }

        // The attached event is ignored. Success reports status and the new messageId, and an
        // error reports the failed message's id and the error code.
        IRongCallback.ISendMessageCallback sendMessageCallback =
                new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {

                    }

                    @Override
                    public void onSuccess(Message message) {
                        callbackSuccess(uzContext, params("status", true), params("messageId", message.getMessageId()));
                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        callbackFailed(uzContext, params("messageId", message.getMessageId()), params("code", errorCode.getValue()));
                    }
                };
        // Sent with no push content or push data, so the SDK's defaults apply to any push
        // notification.
        RongIM.getInstance().sendMessage(message, null, null, sendMessageCallback);
    }

    public void jsmethod_didCardMessageCellClick(UZModuleContext uzContext) {
        this.didCardMessageCellClick = uzContext;
    }

    /**
     * Two asynchronous steps: it loads the local message by its numeric id, then updates the
     * expansion through the message's UId. Only orderState is written; the other entries in an
     * existing expansion are passed back as they are. Every failure, including a message that is
     * not found, answers with no code.
     */
    public void jsmethod_updateMessageExpansion(final UZModuleContext uzContext) {
        int messageId = uzContext.optInt("messageId");
        final String orderState = uzContext.optString("orderState");
        RongIMClient.getInstance().getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message == null) {
                    callbackFailed(uzContext);
                    return;
                }
                // A card sent in extra mode has no expansion yet, so the update starts from an empty one.
                Map<String, String> expansion = message.getExpansion() != null ? message.getExpansion() : new HashMap<String, String>();
                expansion.put("orderState", orderState);
                RongIMClient.getInstance().updateMessageExpansion(expansion, message.getUId(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callbackSuccess(uzContext, params("status", true));
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callbackFailed(uzContext);
                    }
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        });
    }

    /**
     * This method and the three below only store their contexts. The page listener set in
     * jsmethod_openConversation reads them when its events fire, so a context registered after the
     * page opens still receives later events.
     */
    public void jsmethod_addQuestionCuesListener(UZModuleContext uzContext) {
        this.mQuestionCuesListener = uzContext;

    }

    public void jsmethod_addCoutdownAlertListener(UZModuleContext uzContext) {
        this.mCountdownAlertListener = uzContext;
    }

    public void jsmethod_addRightMenueListener(UZModuleContext uzContext) {
        this.mRightMenuListener = uzContext;
    }

    public void jsmethod_didChatViewClosed(UZModuleContext uzContext) {
        this.mDidChatViewClosed = uzContext;
    }

    public void jsmethod_syncConversationReadStatus(final UZModuleContext uzContext) {
        // The type name is trimmed like in jsmethod_getConversationList. time defaults to 0, and a
        // failure is reported under errorCode.
        Conversation.ConversationType type = convertType(uzContext.optString("conversationType").trim());
        String targetId = uzContext.optString("targetId");
        long time = uzContext.optLong("time");
        RongIMClient.getInstance().syncConversationReadStatus(type, targetId, time, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                callbackSuccess(uzContext, params("status", true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                callbackFailed(uzContext, params("errorCode", e.getValue()));
            }
        });
    }

    public void jsmethod_setOnReceiveMessageListener(final UZModuleContext uzContext) {
        // Each call replaces the SDK listener with one bound to this context. A null message is
        // delivered as an empty object, together with left, hasPackage and offline.
        RongIM.setOnCustomMessageReceiveListener(new RongIM.OnCustomMessageReceiveListener() {
            @Override
            public void onMessageReceive(Message message, int left, boolean hasPackage, boolean offline) {
                try {
                    JSONObject json = message == null?new JSONObject():new JSONObject(new Gson().toJson(message));
                    callbackSuccess(uzContext, params("message", json), params("left", left), params("hasPackage", hasPackage), params("offline", offline));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void jsmethod_setRCConversationStatusChangeListener(final UZModuleContext uzContext) {
       // A null status array sends nothing. Otherwise the statuses are serialized with Gson and
       // answered directly through the context, without callback().
       RongIMClient.getInstance().setConversationStatusListener(new RongIMClient.ConversationStatusListener() {
           @Override
           public void onStatusChanged(ConversationStatus[] conversationStatuses) {
               if (conversationStatuses != null) {
                   try {
                       JSONObject json = new JSONObject();
                       json.put("conversationList", new JSONArray(new Gson().toJson(conversationStatuses)));
                       uzContext.success(json, false);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
           }
       });
    }

    public void jsmethod_addMessageCellListener(UZModuleContext uzContext) {
        mMessageCellListener = uzContext;
    }

    /**
     * Counterpart of jsmethod_updateMessageExpansion for cards sent in extra mode. It fails when
     * the message is missing, is not a TextMessage or has no extra. The extra is re-parsed,
     * orderState is overwritten and the result is written back under the same local id. For
     * example, extra {"cardType":"orderCard","orderState":"paid"} with orderState "done" becomes
     * {"cardType":"orderCard","orderState":"done"}.
     */
    public void jsmethod_updateMessageExtra(final UZModuleContext uzContext) {
        final int messageId = uzContext.optInt("messageId");
        final String orderState = uzContext.optString("orderState");
        RongIMClient.getInstance().getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message == null || !(message.getContent() instanceof TextMessage) || ((TextMessage) message.getContent()).getExtra() == null) {
                    callbackFailed(uzContext);
                    return;
                }
                TextMessage textMessage = (TextMessage)message.getContent();
                try {
                    JSONObject extra = new JSONObject(textMessage.getExtra());
                    extra.put("orderState", orderState);
                    RongIMClient.getInstance().setMessageExtra(messageId, extra.toString(), new RongIMClient.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            callbackSuccess(uzContext, params("status", true));
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                            callbackFailed(uzContext);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An extra that is not a JSON object also ends in a plain failure, so the page
                    // hears back on every path.
                    callbackFailed(uzContext);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callbackFailed(uzContext);
            }
        });
    }
}
