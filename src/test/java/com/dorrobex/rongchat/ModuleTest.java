/*
 * Exercises the chat module's JS-facing methods by name through ModuleTestCase and checks two
 * things: what each call hands to its callback, and what it leaves behind in the IM SDK
 * singletons. Each test starts from a freshly built module that has already run init with empty
 * arguments. The SDK state is still shared between tests. Each test therefore connects and caches
 * under user ids with its own prefix (conn-, status-, push-, info-) so that results from different
 * tests stay apart.
 */
package com.dorrobex.rongchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.push.PushNotificationMessage;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ModuleTest extends ModuleTestCase {
    @Test
    public void initTakesAppKeyFromFeaturesAndPushChannelsFromArguments() throws Exception {
        // The app key comes from the UIRongChat feature settings given to the web view in
        // makeModule, not from these arguments. Only the push channels come from the arguments.
        assertTrue(answer("init", "{miPush:{appId:'mi-id',appKey:'mi-key'}, huaweiPush:true,"
                + " oppoPush:{appKey:'oppo-key',appSecret:'oppo-secret'}}").getBoolean("status"));
        assertEquals("test-app-key", RongIMClient.getInstance().getAppKey());
        PushConfig config = RongPushClient.getPushConfig();
        assertEquals("mi-id", config.getMiAppId());
        assertTrue(config.isEnableHWPush());
        assertEquals("oppo-secret", config.getOppoAppSecret());

        // This second init clears what the first one set, so the push config is rebuilt on every
        // call rather than merged. With miPush null the Mi app id becomes null, and huaweiPush
        // false turns Huawei push off.
        call("init", "{miPush:null, huaweiPush:false}");
        assertNull(RongPushClient.getPushConfig().getMiAppId());
        assertFalse(RongPushClient.getPushConfig().isEnableHWPush());
    }

    @Test
    public void connectAnswersUserIdOrTheErrorCode() throws Exception {
        // The in-memory client takes the token as the user id, so the userId answered here equals
        // the token.
        JSONObject ok = answer("connect", "{token:'conn-ann'}");
        assertTrue(ok.getBoolean("status"));
        assertEquals("conn-ann", ok.getString("userId"));

        // An empty token makes RongIMClient.connect report RC_CONN_TOKEN_INCORRECT. Its numeric
        // value is expected under err.code, where call() puts the err object.
        JSONObject failed = answer("connect", "{token:''}");
        assertFalse(failed.getBoolean("status"));
        assertEquals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT.getValue(), failed.getJSONObject("err").getInt("code"));
    }

    @Test
    public void connectionStatusFollowsConnectDisconnectAndLogout() throws Exception {
        // call returns the list that the listener keeps adding to, so heard grows with every later
        // status change and is only read at the end.
        List<JSONObject> heard = call("setConnectionStatusListener", "{}");
        connect("status-sue");
        assertEquals("CONNECTED", answer("getConnectionStatus", "{}").getString("connectionStatus"));
        call("disconnect", "{}");
        // disconnect leaves the current user id in place; only logout clears it.
        assertEquals("status-sue", answer("getCurrentUserId", "{}").getString("currentUserId"));
        call("logout", "{}");
        assertFalse(answer("getCurrentUserId", "{}").has("currentUserId"));
        assertEquals("DISCONNECTED", answer("getConnectionStatus", "{}").getString("connectionStatus"));
        // Four events are expected. Connecting emits CONNECTING and then CONNECTED. disconnect and
        // logout each emit DISCONNECTED, even though the status was already DISCONNECTED when
        // logout ran.
        assertEquals("[{\"connectionStatus\":\"CONNECTING\"}, {\"connectionStatus\":\"CONNECTED\"}, "
                + "{\"connectionStatus\":\"DISCONNECTED\"}, {\"connectionStatus\":\"DISCONNECTED\"}]", heard.toString());
    }

    @Test
    public void arrivingPushNotificationReachesPushListener() throws Exception {
        List<JSONObject> heard = call("pushListener", "{}");
        // Fires the arrival directly on the listener that pushListener installed; its result is in
        // heard at once, so index 0 is this message.
        RongPushClient.getPushEventListener().onNotificationMessageArrived(new PushNotificationMessage(
                Conversation.ConversationType.PRIVATE, "push-pat", "push-pat", "RC:TxtMsg", "See you", "{}"));
        JSONObject message = heard.get(0).getJSONObject("message");
        assertEquals("See you", message.getString("pushContent"));
        assertEquals("push-pat", message.getString("senderId"));
    }

    @Test
    public void userInfoComesFromTheCacheOrIsAskedFor() throws Exception {
        List<JSONObject> asked = call("addNeedUserInfoListener", "{}");
        // For a user missing from the cache, the answer carries an empty nickname and the module
        // asks JS for the user through the need-user-info listener. That listener's first result
        // names the user.
        assertEquals("", answer("getUserInfoCache", "{userId:'info-una'}").getString("nickname"));
        assertEquals("info-una", asked.get(0).getString("userId"));

        // setCurrentUserInfo and setUserInfo both fill the same cache that getUserInfoCache reads.
        call("setCurrentUserInfo", "{userId:'info-me', nickname:'Me', portraitUri:'http://p/me.png', extra:'x'}");
        call("setUserInfo", "{userId:'info-una', nickname:'Una'}");
        JSONObject me = answer("getUserInfoCache", "{userId:'info-me'}");
        assertEquals("Me", me.getString("nickname"));
        assertEquals("http://p/me.png", me.getString("portraitUri"));
        assertEquals("x", me.getString("extra"));
        assertEquals("Una", answer("getUserInfoCache", "{userId:'info-una'}").getString("nickname"));
        // Refreshing overwrites the existing entry for info-una rather than adding a second one.
        call("refreshUserInfoCache", "{userId:'info-una', nickname:'Una B'}");
        assertEquals("Una B", answer("getUserInfoCache", "{userId:'info-una'}").getString("nickname"));

        call("clearUserInfoCache", "{}");
        assertEquals("", answer("getUserInfoCache", "{userId:'info-me'}").getString("nickname"));
        // After the clear, info-me is unknown again, so reading it asks for the user once more;
        // that request is the listener's latest result.
        assertEquals("info-me", asked.get(asked.size() - 1).getString("userId"));
    }
}
