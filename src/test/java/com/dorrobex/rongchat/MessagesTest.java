/*
 * Checks sendMessage, delivery to a receiver, and the two ways of changing an order's state on a
 * stored message, reading each result back through getLatestMessages as JS would. Card data is
 * stored as JSON text in the text message's extra, so extra parses it back into an object. Order
 * state can also sit in the message's expansion map. latest reads index 0, so it needs at least
 * one message in the conversation.
 */
package com.dorrobex.rongchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends ModuleTestCase {
    /** The newest message of the conversation, as JS reads it. */
    private JSONObject latest(String targetId) throws Exception {
        return answer("getLatestMessages", "{conversationType:'private', targetId:'" + targetId + "', count:1}")
                .getJSONArray("messageList").getJSONObject(0);
    }

    private JSONObject extra(JSONObject message) throws Exception {
        return new JSONObject(message.getJSONObject("content").getString("extra"));
    }

    @Test
    public void sendMessageWritesCardDataIntoTheTextExtra() throws Exception {
        connect("send-al");
        // cardType 'text' sends a plain message whose content has no extra key at all.
        JSONObject sent = answer("sendMessage", "{targetId:'send-bo', text:'plain', cardType:'text'}");
        assertTrue(sent.getBoolean("status"));
        JSONObject plain = latest("send-bo");
        assertEquals(sent.getInt("messageId"), plain.getInt("messageId"));
        assertEquals("plain", plain.getJSONObject("content").getString("content"));
        assertFalse(plain.getJSONObject("content").has("extra"));

        // A business card sent without text stores its bizInfo fields flat in extra, next to
        // cardType.
        call("sendMessage", "{targetId:'send-bo', cardType:'businessCard', bizInfo:{bizName:'Shop', bizGrade:'4', bizPortrait:'http://p/s.png'}}");
        JSONObject business = extra(latest("send-bo"));
        assertEquals("businessCard", business.getString("cardType"));
        assertEquals("http://p/s.png", business.getString("bizPortrait"));
        // orderInfo without a cardType becomes an orderCard, and the stored message allows
        // expansion.
        call("sendMessage", "{targetId:'send-bo', orderInfo:{orderName:'Tea', orderNumber:'N1', orderState:'new'}}");
        JSONObject order = extra(latest("send-bo"));
        assertEquals("orderCard", order.getString("cardType"));
        assertEquals("Tea", order.getString("orderName"));
        assertTrue(latest("send-bo").getBoolean("canIncludeExpansion"));
        // A cardType with no card data stores only the cardType.
        call("sendMessage", "{targetId:'send-bo', cardType:'evaluate'}");
        assertEquals("{\"cardType\":\"evaluate\"}", extra(latest("send-bo")).toString());

        // Once disconnected, sending answers status false with NOT_CONNECTED.
        call("disconnect", "{}");
        JSONObject failed = answer("sendMessage", "{targetId:'send-bo', text:'late'}");
        assertFalse(failed.getBoolean("status"));
        assertEquals(RongIMClient.ErrorCode.NOT_CONNECTED.getValue(), failed.getJSONObject("err").getInt("code"));
    }

    @Test
    public void messagesReachTheReceiverWhenTheyConnect() throws Exception {
        // The listener is registered before anyone connects. Nothing arrives until recv-bo
        // connects, and then both messages arrive in send order.
        List<JSONObject> received = call("setOnReceiveMessageListener", "{}");
        send("recv-al", "recv-bo", "first");
        send("recv-al", "recv-bo", "second");
        assertTrue(received.isEmpty());
        connect("recv-bo");
        assertEquals(2, received.size());
        assertEquals("first", received.get(0).getJSONObject("message").getJSONObject("content").getString("content"));
        assertEquals("recv-al", received.get(0).getJSONObject("message").getString("senderUserId"));
        // left counts the messages still to come in the batch, 1 and then 0. The last one is
        // flagged offline.
        assertEquals(1, received.get(0).getInt("left"));
        assertEquals(0, received.get(1).getInt("left"));
        assertTrue(received.get(1).getBoolean("offline"));
    }

    @Test
    public void updateMessageExtraChangesOnlyTheOrderState() throws Exception {
        connect("extra-al");
        int id = answer("sendMessage", "{targetId:'extra-bo', orderInfo:{orderName:'Tea', orderState:'new'}}").getInt("messageId");
        // Only orderState changes; orderName keeps 'Tea'.
        assertTrue(answer("updateMessageExtra", "{messageId:" + id + ", orderState:'paid'}").getBoolean("status"));
        JSONObject order = extra(latest("extra-bo"));
        assertEquals("paid", order.getString("orderState"));
        assertEquals("Tea", order.getString("orderName"));
        // An unknown messageId answers false, and so does a plain text message with no card extra.
        assertFalse(answer("updateMessageExtra", "{messageId:99999, orderState:'paid'}").getBoolean("status"));
        int plain = answer("sendMessage", "{targetId:'extra-bo', text:'plain', cardType:'text'}").getInt("messageId");
        assertFalse(answer("updateMessageExtra", "{messageId:" + plain + ", orderState:'paid'}").getBoolean("status"));
    }

    @Test
    public void updateMessageExpansionChangesOnlyTheOrderState() throws Exception {
        connect("expansion-al");
        // This message is sent straight through RongIM, not through the module, so it carries an
        // expansion map and no card extra. onError fails the test.
        Message message = Message.obtain("expansion-bo", Conversation.ConversationType.PRIVATE, TextMessage.obtain("order"));
        Map<String, String> expansion = new HashMap<>();
        expansion.put("orderName", "Tea");
        expansion.put("orderState", "new");
        message.setExpansion(expansion);
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        assertTrue(answer("updateMessageExpansion", "{messageId:" + message.getMessageId() + ", orderState:'done'}").getBoolean("status"));
        JSONObject stored = latest("expansion-bo").getJSONObject("expansion");
        assertEquals("done", stored.getString("orderState"));
        assertEquals("Tea", stored.getString("orderName"));
        // An unknown messageId answers false here as well.
        assertFalse(answer("updateMessageExpansion", "{messageId:99999, orderState:'done'}").getBoolean("status"));

        // A module-sent order card has no orderName in its expansion. The update stores only
        // orderState there, and the expansion reads back as {"orderState":"done"}.
        int card = answer("sendMessage", "{targetId:'expansion-bo', orderInfo:{orderName:'Tea'}}").getInt("messageId");
        assertTrue(answer("updateMessageExpansion", "{messageId:" + card + ", orderState:'done'}").getBoolean("status"));
        assertEquals("{\"orderState\":\"done\"}", latest("expansion-bo").getJSONObject("expansion").toString());
    }
}
