/*
 * Drives the conversation page the way JS would. A test connects a user, registers listeners
 * through module calls, opens the page with openConversation, and then checks views and the events
 * the listeners hear. open resolves the intent that openConversation asked Android to start and
 * builds ConversationActivity from it. It keeps the controller in page so that closePage can tear
 * the page down after each test. Timed changes such as the countdown, the alert dialog and the
 * typing text are awaited with waitFor rather than asserted at once.
 */
package com.dorrobex.rongchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.typingmessage.TypingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConversationPageTest extends ModuleTestCase {
    /**
     * Holds the one page a test opened. A test that destroys the page itself sets this back to
     * null, so closePage does not run the lifecycle a second time.
     */
    private ActivityController<ConversationActivity> page;

    /** Calls openConversation and starts the page that it asks Android for. */
    private ConversationActivity open(String args) throws Exception {
        call("openConversation", args);
        // getNextStartedActivity takes the intent off the host's queue, so each open sees only the
        // page that this openConversation asked for.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ResolveInfo resolved = host.getPackageManager().resolveActivity(intent, 0);
        // Fails before building anything if the intent resolves to some other activity.
        assertEquals(ConversationActivity.class.getName(), resolved.activityInfo.name);
        page = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        return page.get();
    }

    @After
    public void closePage() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    private static String text(ConversationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the first view, in the page's tree, that shows this text. */
    private static void click(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Views are found by their text rather than by id, so the tests do not depend on how the
        // page builds cues, plugin buttons or message cells.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The text is used as the assertion message, so a failure names the text that was not on
        // screen.
        assertTrue(text, views.size() > 0);
        views.get(0).performClick();
    }

    @Test
    public void pageShowsTheConversationAndClosesOnRequest() throws Exception {
        connect("page-al");
        List<JSONObject> closed = call("didChatViewClosed", "{}");
        // The key is spelled coutdownSeconds, as the module reads it. A value of 2 first shows as
        // (00:02), then (00:01), and then the finished text.
        ConversationActivity activity = open("{targetId:'page-bo', title:'Bo', online:'在线', coutdownSeconds:2, isNeedAlert:false,"
                + " showSettingBtn:true, topBusinessCard:{grade:'3.7', totality:'321'}}");
        assertEquals("Bo", text(activity, R.id.userNickName));
        assertEquals("在线", text(activity, R.id.rc_conversation_online_tv));
        assertNotNull(activity.findViewById(R.id.rc_conversation_online_iv).getBackground());
        assertEquals("(00:02)", text(activity, R.id.rc_conversation_online_countdown));
        assertEquals("3.7", text(activity, R.id.rc_conversation_grade_tv));
        // A grade of '3.7' gives three star views. An empty grade gives none, as
        // unratedCardShowsNoStars checks.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.rc_conversation_stars_container)).getChildCount());
        assertEquals("321", text(activity, R.id.rc_conversation_numbers_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_business_card_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rc_setting_iv).getVisibility());
        // The countdown changes after the page has started, so each step is waited for instead of
        // asserted directly.
        waitFor(() -> text(activity, R.id.rc_conversation_online_countdown).equals("(00:01)"));
        waitFor(() -> text(activity, R.id.rc_conversation_online_countdown).equals("已完成"));

        // closeConversation only marks the page as finishing. The test then runs the rest of the
        // lifecycle itself and clears page. By that point the didChatViewClosed listener has heard
        // exactly one event.
        call("closeConversation", "{}");
        assertTrue(activity.isFinishing());
        page.pause().stop().destroy();
        page = null;
        assertEquals(1, closed.size());
    }

    @Test
    public void plainPageHidesCardSettingAndOnlineIcon() throws Exception {
        connect("plain-al");
        // No showSettingBtn, no topBusinessCard and a different online text: the card and the
        // setting button are gone, and the online icon has no background.
        ConversationActivity activity = open("{targetId:'plain-bo', title:'Bo', online:'离线', coutdownSeconds:5}");
        assertEquals(View.GONE, activity.findViewById(R.id.top_business_card_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rc_setting_iv).getVisibility());
        assertNull(activity.findViewById(R.id.rc_conversation_online_iv).getBackground());
        assertEquals("(00:05)", text(activity, R.id.rc_conversation_online_countdown));
    }

    @Test
    public void unratedCardShowsNoStars() throws Exception {
        connect("unrated-al");
        // An empty grade still shows the card but adds no star views.
        ConversationActivity activity = open("{targetId:'unrated-bo', title:'Bo', topBusinessCard:{grade:''}}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_business_card_layout).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.rc_conversation_stars_container)).getChildCount());
    }

    @Test
    public void pageListenersHearMenuCuesAlertBoardAndTyping() throws Exception {
        connect("listen-al");
        List<JSONObject> menu = call("addRightMenueListener", "{}");
        List<JSONObject> cues = call("addQuestionCuesListener", "{}");
        List<JSONObject> alert = call("addCoutdownAlertListener", "{}");
        List<JSONObject> board = call("addBoardClickListener", "{}");
        // With coutdownSeconds 0, the alert dialog awaited further down comes up without a
        // countdown delay. Cues and addButtons entries are reported by their 0-based position in
        // the list.
        ConversationActivity activity = open("{targetId:'listen-bo', title:'Bo', online:'在线', coutdownSeconds:0, showSettingBtn:true,"
                + " chatQuestionCues:['How much?', 'When?'], videoVoip:true, addButtons:[{title:'Order'}, {title:'Coupon'}]}");
        View root = activity.getWindow().getDecorView();

        activity.findViewById(R.id.rc_setting_iv).performClick();
        // The setting button opens a popup. Its complaint item reports index 0 to the right-menu
        // listener.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.complaint).performClick();
        assertEquals(0, menu.get(0).getInt("index"));

        click(root, "When?");
        assertEquals(1, cues.get(0).getInt("index"));
        click(root, "Coupon");
        assertEquals(1, board.get(0).getInt("index"));
        // The video call plugin comes from videoVoip, not from addButtons, so clicking it adds
        // nothing to the board listener.
        click(root, "视频通话");
        assertEquals(1, board.size());

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert.size() == 1);
        // The positive button reported index 1. showDialog reopens the alert so that the negative
        // button, which reports index 0, can be tried on the same page.
        activity.showDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> alert.size() == 2);
        assertEquals("[{\"index\":1}, {\"index\":0}]", alert.toString());

        // The test reaches the page through the typing listener set on RongIMClient and fires
        // typing changes itself.
        RongIMClient.TypingStatusListener typing = RongIMClient.getTypingStatusListener();
        // A text message type shows the typing text and a voice type shows the speaking text. A
        // change for another targetId leaves the label as it was. An empty set restores the online
        // text given at open.
        typing.onTypingStatusChanged(Conversation.ConversationType.PRIVATE, "listen-bo", Collections.singleton(new TypingStatus("RC:TxtMsg")));
        waitFor(() -> text(activity, R.id.rc_conversation_online_tv).equals("对方正在输入"));
        typing.onTypingStatusChanged(Conversation.ConversationType.PRIVATE, "listen-bo", Collections.singleton(new TypingStatus("RC:VcMsg")));
        waitFor(() -> text(activity, R.id.rc_conversation_online_tv).equals("对方正在讲话"));
        typing.onTypingStatusChanged(Conversation.ConversationType.PRIVATE, "someone-else", Collections.emptyList());
        assertEquals("对方正在讲话", text(activity, R.id.rc_conversation_online_tv));
        typing.onTypingStatusChanged(Conversation.ConversationType.PRIVATE, "listen-bo", Collections.emptyList());
        waitFor(() -> text(activity, R.id.rc_conversation_online_tv).equals("在线"));
    }

    @Test
    public void messageCellClicksReachCellAndPortraitListeners() throws Exception {
        connect("cell-al");
        // Three messages are sent: an order card, a plain text message, and one with neither
        // cardType nor orderInfo.
        int card = answer("sendMessage", "{targetId:'cell-bo', text:'order card', orderInfo:{orderName:'Tea'}}").getInt("messageId");
        int plain = answer("sendMessage", "{targetId:'cell-bo', text:'just text', cardType:'text'}").getInt("messageId");
        answer("sendMessage", "{targetId:'cell-bo', text:'bare default card'}");
        List<JSONObject> cardClicks = call("didCardMessageCellClick", "{}");
        List<JSONObject> cellClicks = call("addMessageCellListener", "{}");
        List<JSONObject> portraits = call("addPortraitClickListener", "{}");
        View root = open("{targetId:'cell-bo', title:'Bo'}").getWindow().getDecorView();

        // Clicking the order card sends its card fields plus messageId to both the card listener
        // and the cell listener, with identical payloads.
        click(root, "order card");
        JSONObject clicked = cardClicks.get(0);
        assertEquals("orderCard", clicked.getString("cardType"));
        assertEquals("Tea", clicked.getString("orderName"));
        assertEquals(card, clicked.getInt("messageId"));
        assertEquals(clicked.toString(), cellClicks.get(0).toString());

        // A message sent as cardType 'text' still reaches both listeners, with only its messageId.
        click(root, "just text");
        assertEquals("{\"messageId\":" + plain + "}", cardClicks.get(1).toString());
        assertEquals("{\"messageId\":" + plain + "}", cellClicks.get(1).toString());
        // The third message also reaches the card listener, which makes three card events.
        click(root, "bare default card");
        assertEquals(3, cardClicks.size());

        // Clicking the view that shows the sender id 'cell-al' reaches the portrait listener with
        // that userId.
        click(root, "cell-al");
        assertEquals("cell-al", portraits.get(0).getString("userId"));
    }
}
