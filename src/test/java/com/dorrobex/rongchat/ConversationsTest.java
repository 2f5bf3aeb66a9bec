/*
 * Checks the module's conversation-level calls through the answers JS would get. Covered are
 * listing and paging, top and blocked lists, removal, notification status, offline duration, quiet
 * hours, search, latest messages and unread counts. Each test sends messages between its own
 * uniquely named users, so one test's data does not match another's queries. targets flattens a
 * list answer into a space-separated string of targetIds in answer order, so one assertEquals
 * checks both which conversations came back and their order.
 */
package com.dorrobex.rongchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.rong.imlib.RongIMClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConversationsTest extends ModuleTestCase {
    /**
     * Items may carry targetId directly or wrap it under "conversation", and both shapes are read.
     * An empty list gives an empty string.
     */
    private static String targets(JSONObject answer, String key) throws Exception {
        StringBuilder targets = new StringBuilder();
        JSONArray list = answer.getJSONArray(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            targets.append(item.has("conversation") ? item.getJSONObject("conversation").getString("targetId") : item.getString("targetId")).append(' ');
        }
        return targets.toString().trim();
    }

    @Test
    public void conversationListsPageByCountAndStartTime() throws Exception {
        send("list-al", "list-bo", "first");
        send("list-al", "list-cy", "second");
        // ' private' with a leading space is still accepted. The newest conversation comes first.
        JSONObject all = answer("getConversationList", "{conversationTypes:[' private'], count:10}");
        assertEquals("list-cy list-bo", targets(all, "conversationList"));
        assertEquals("list-cy", targets(answer("getConversationList", "{conversationTypes:['private'], count:1}"), "conversationList"));
        // A startTime equal to the newest conversation's sentTime leaves out list-cy itself and
        // returns only list-bo.
        long newest = all.getJSONArray("conversationList").getJSONObject(0).getLong("sentTime");
        assertEquals("list-bo", targets(answer("getConversationList", "{conversationTypes:['private'], startTime:" + newest + "}"), "conversationList"));
        // A type with no conversations answers with an empty list rather than an error.
        assertEquals("", targets(answer("getConversationList", "{conversationTypes:['group']}"), "conversationList"));

        // Only list-bo is put on top and only list-cy is blocked, so each of the two filtered
        // lists holds exactly one of them.
        call("setConversationToTop", "{conversationType:'private', targetId:'list-bo', isTop:true}");
        call("setConversationNotificationStatus", "{conversationType:'private', targetId:'list-cy', isBlocked:true}");
        assertEquals("list-bo", targets(answer("getTopConversationList", "{conversationTypes:['private']}"), "conversationList"));
        assertEquals("list-cy", targets(answer("getBlockedConversationList", "{conversationTypes:['private']}"), "conversationList"));

        assertEquals("list-bo", answer("getConversation", "{conversationType:'private', targetId:'list-bo'}").getJSONObject("conversation").getString("targetId"));
        // An unknown target answers with an empty conversation object, not an error.
        assertEquals(0, answer("getConversation", "{conversationType:'private', targetId:'list-nobody'}").getJSONObject("conversation").length());
    }

    @Test
    public void removeAndClearConversations() throws Exception {
        send("remove-al", "remove-bo", "a");
        send("remove-al", "remove-cy", "b");
        assertTrue(answer("removeConversation", "{conversationType:'private', targetId:'remove-bo'}").getBoolean("status"));
        // A second removal of the same conversation reports false.
        assertFalse(answer("removeConversation", "{conversationType:'private', targetId:'remove-bo'}").getBoolean("status"));
        assertEquals("remove-cy", targets(answer("getConversationList", "{conversationTypes:['private']}"), "conversationList"));
        assertTrue(answer("clearConversations", "{}").getBoolean("status"));
        assertEquals("", targets(answer("getConversationList", "{conversationTypes:['private']}"), "conversationList"));
    }

    @Test
    public void topAndNotificationStatusReachTheStatusListener() throws Exception {
        connect("status-al");
        // The returned list grows with each status change that the listener hears.
        List<JSONObject> heard = call("setRCConversationStatusChangeListener", "{}");
        assertTrue(answer("setConversationToTop", "{conversationType:'private', targetId:'status-bo', isTop:true}").getBoolean("status"));
        assertTrue(answer("setConversationNotificationStatus", "{conversationType:'private', targetId:'status-bo', isBlocked:true}").getBoolean("status"));
        assertTrue(answer("getConversationNotificationStatus", "{conversationType:'private', targetId:'status-bo'}").getBoolean("isBlocked"));
        // isBlocked is left out here, and the read that follows shows this unblocks the
        // conversation.
        call("setConversationNotificationStatus", "{conversationType:'private', targetId:'status-bo'}");
        assertFalse(answer("getConversationNotificationStatus", "{conversationType:'private', targetId:'status-bo'}").getBoolean("isBlocked"));

        // Three changes are heard: top, block and unblock. The second event already carries isTop
        // from the first change.
        assertEquals(3, heard.size());
        JSONObject blocked = heard.get(1).getJSONArray("conversationList").getJSONObject(0);
        assertEquals("status-bo", blocked.getString("targetId"));
        assertTrue(blocked.getBoolean("isTop"));
        assertEquals("DO_NOT_DISTURB", blocked.getString("notificationStatus"));
    }

    @Test
    public void offlineMessageDurationIsReadBack() throws Exception {
        connect("offline-al");
        // The setter echoes the value as the string "3" under time, and the getter returns it
        // under duration.
        assertEquals("3", answer("setOfflineMessageDuration", "{duration:3}").getString("time"));
        assertEquals("3", answer("getOfflineMessageDuration", "{}").getString("duration"));
    }

    @Test
    public void quietHoursAndLocalNotifications() throws Exception {
        connect("quiet-al");
        // A start of 22:30:00 with a span of 480 minutes covers the night until 06:30.
        assertTrue(answer("setNotificationQuietHours", "{startTime:'22:30:00', spanMinutes:480}").getBoolean("status"));
        JSONObject quiet = answer("getNotificationQuietHours", "{}");
        assertEquals("22:30:00", quiet.getString("startTime"));
        assertEquals(480, quiet.getInt("spanMinutes"));
        assertTrue(answer("removeNotificationQuietHours", "{}").getBoolean("status"));
        assertEquals(0, answer("getNotificationQuietHours", "{}").getInt("spanMinutes"));

        // Disabling local notifications reads back as quiet hours for the whole day: from 00:00:00
        // for 1439 minutes, up to 23:59.
        assertTrue(answer("disableLocalNotification", "{}").getBoolean("status"));
        assertEquals("00:00:00", answer("getNotificationQuietHours", "{}").getString("startTime"));
        assertEquals(1439, answer("getNotificationQuietHours", "{}").getInt("spanMinutes"));
        assertTrue(answer("enableLocalNotification", "{}").getBoolean("status"));
        // Enabling them again leaves an empty startTime.
        assertEquals("", answer("getNotificationQuietHours", "{}").getString("startTime"));

        int parameterError = RongIMClient.ErrorCode.PARAMETER_ERROR.getValue();
        // 24:00:00 is past the clock range, and 1440 minutes is one more than the full-day span
        // above. Both answer PARAMETER_ERROR.
        assertEquals(parameterError, answer("setNotificationQuietHours", "{startTime:'24:00:00', spanMinutes:60}").getJSONObject("err").getInt("code"));
        assertEquals(parameterError, answer("setNotificationQuietHours", "{startTime:'08:00:00', spanMinutes:1440}").getJSONObject("err").getInt("code"));
        // After logout, the getter answers status false with NOT_CONNECTED.
        call("logout", "{}");
        JSONObject offline = answer("getNotificationQuietHours", "{}");
        assertFalse(offline.getBoolean("status"));
        assertEquals(RongIMClient.ErrorCode.NOT_CONNECTED.getValue(), offline.getJSONObject("err").getInt("code"));
    }

    @Test
    public void searchFindsConversationsAndMessages() throws Exception {
        send("search-al", "search-bo", "hello world");
        send("search-al", "search-cy", "goodbye");
        send("search-al", "search-bo", "hello again");
        // Only search-bo matches 'hello', with matchCount 2 for its two messages. Filtering by the
        // voice object name finds nothing.
        JSONObject found = answer("searchConversations", "{keyword:'hello', conversationTypes:['private'], objectNames:['RC:TxtMsg']}");
        assertEquals("search-bo", targets(found, "conversationList"));
        assertEquals(2, found.getJSONArray("conversationList").getJSONObject(0).getInt("matchCount"));
        assertEquals("", targets(answer("searchConversations", "{keyword:'hello', conversationTypes:['private'], objectNames:['RC:VcMsg']}"), "conversationList"));

        // Matches come newest first. A beginTime equal to the newest match's sentTime returns only
        // the older one, and count 1 caps the list at one.
        JSONArray messages = answer("searchMessages", "{conversationType:'private', targetId:'search-bo', keyword:'hello', count:10}").getJSONArray("messageList");
        assertEquals(2, messages.length());
        assertEquals("hello again", messages.getJSONObject(0).getJSONObject("content").getString("content"));
        long newest = messages.getJSONObject(0).getLong("sentTime");
        JSONArray older = answer("searchMessages", "{conversationType:'private', targetId:'search-bo', keyword:'hello', count:10, beginTime:" + newest + "}").getJSONArray("messageList");
        assertEquals(1, older.length());
        assertEquals("hello world", older.getJSONObject(0).getJSONObject("content").getString("content"));
        assertEquals(1, answer("searchMessages", "{conversationType:'private', targetId:'search-bo', keyword:'hello', count:1}").getJSONArray("messageList").length());
    }

    @Test
    public void latestMessagesAndMessageCount() throws Exception {
        send("latest-al", "latest-bo", "one");
        send("latest-al", "latest-bo", "two");
        send("latest-al", "latest-bo", "three");
        // count 2 out of 3 messages keeps the two newest, newest first.
        JSONArray latest = answer("getLatestMessages", "{conversationType:'private', targetId:'latest-bo', count:2}").getJSONArray("messageList");
        assertEquals(2, latest.length());
        assertEquals("three", latest.getJSONObject(0).getJSONObject("content").getString("content"));
        assertEquals(3, answer("getMessageCount", "{conversationType:'private', targetId:'latest-bo'}").getInt("count"));
    }

    @Test
    public void unreadCountsAndReadStatus() throws Exception {
        // unread-bo receives two messages from unread-al and one from unread-cy before connecting,
        // so its total unread count is 3.
        send("unread-al", "unread-bo", "one");
        send("unread-al", "unread-bo", "two");
        send("unread-cy", "unread-bo", "three");
        connect("unread-bo");
        assertEquals(3, answer("getTotalUnreadCount", "{}").getInt("totalUnreadCount"));
        assertEquals(2, answer("getUnreadCount", "{conversationType:'private', targetId:'unread-al'}").getInt("unreadCount"));
        assertEquals(3, answer("getUnreadCountByConversationTypes", "{conversationTypes:['private']}").getInt("unreadCount"));
        assertEquals(0, answer("getUnreadCountByConversationTypes", "{conversationTypes:['group']}").getInt("unreadCount"));

        JSONArray fromAl = answer("getLatestMessages", "{conversationType:'private', targetId:'unread-al'}").getJSONArray("messageList");
        // Index 1 is the older of unread-al's two messages, because lists come newest first.
        long firstSent = fromAl.getJSONObject(1).getLong("sentTime");
        // 'private ' with a trailing space is accepted too. Syncing read status up to the first
        // message's sentTime leaves only the second message unread.
        assertTrue(answer("syncConversationReadStatus", "{conversationType:'private ', targetId:'unread-al', time:" + firstSent + "}").getBoolean("status"));
        assertEquals(1, answer("getUnreadCount", "{conversationType:'private', targetId:'unread-al'}").getInt("unreadCount"));
        // Clearing unread-cy's single message drops the total from 2 to 1.
        assertTrue(answer("clearMessagesUnreadStatus", "{conversationType:'private', targetId:'unread-cy'}").getBoolean("status"));
        assertEquals(1, answer("getTotalUnreadCount", "{}").getInt("totalUnreadCount"));
    }
}
