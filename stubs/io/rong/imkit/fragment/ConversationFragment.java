// Stand-in for the IM SDK's conversation fragment, its views built in code: the messages of the
// conversation that the activity's intent names (rong://{package}/conversation/{type}?targetId=..),
// oldest first, each row's sender and content clickable; the common phrases; a button per plugin of
// every registered extension module.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ConversationFragment extends Fragment {
    private CommonPhraseClickListener commonPhraseClickListener;
    private JSONArray commonPhrases;

    public interface CommonPhraseClickListener {
        void onCommonPhraseClick(int i);
    }

    public void setCommonPhraseClickListener(CommonPhraseClickListener listener) {
        commonPhraseClickListener = listener;
    }

    /** Kept until the view is made; null means none. */
    public void addCommonPhrase(JSONArray phrases) {
        commonPhrases = phrases;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        Uri uri = getActivity().getIntent().getData();
        final Conversation.ConversationType type = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        final String targetId = uri.getQueryParameter("targetId");
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The list is loaded once, when the view is made; unlike the SDK's fragment, messages sent
        // or received later do not appear until the view is rebuilt.
        RongIMClient.getInstance().getLatestMessages(type, targetId, Integer.MAX_VALUE, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    rows.addView(row(context, type, targetId, messages.get(i)));
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout phrases = new LinearLayout(context);
        for (int i = 0; commonPhrases != null && i < commonPhrases.length(); i++) {
            final int index = i;
            TextView phrase = new TextView(context);
            phrase.setText(commonPhrases.optString(i));
            phrase.setOnClickListener(v -> {
                if (commonPhraseClickListener != null) {
                    commonPhraseClickListener.onCommonPhraseClick(index);
                }
            });
            phrases.addView(phrase);
        }
        page.addView(phrases);

        LinearLayout board = new LinearLayout(context);
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            for (final IPluginModule plugin : module.getPluginModules(type)) {
                Button button = new Button(context);
                button.setText(plugin.obtainTitle(context));
                button.setOnClickListener(v -> plugin.onClick(this));
                board.addView(button);
            }
        }
        page.addView(board);
        return page;
    }

    private View row(final Context context, final Conversation.ConversationType type, final String targetId, final Message message) {
        // Shows the raw sender id as text where the SDK shows the sender's name and portrait. Only
        // the portrait and message clicks reach the listener; its long-click and link-click
        // methods are never called here.
        LinearLayout row = new LinearLayout(context);
        final String senderId = message.getSenderUserId();
        TextView sender = new TextView(context);
        sender.setText(senderId);
        sender.setOnClickListener(v -> {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(senderId);
            if (RongIM.getConversationClickListener() != null) {
                RongIM.getConversationClickListener().onUserPortraitClick(context, type,
                        userInfo != null ? userInfo : new UserInfo(senderId, senderId, null), targetId);
            }
        });
        TextView content = new TextView(context);
        content.setText(message.getContent() instanceof TextMessage ? ((TextMessage) message.getContent()).getContent() : message.getObjectName());
        content.setOnClickListener(v -> {
            if (RongIM.getConversationClickListener() != null) {
                RongIM.getConversationClickListener().onMessageClick(context, v, message);
            }
        });
        row.addView(sender);
        row.addView(content);
        return row;
    }
}
