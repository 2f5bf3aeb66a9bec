/*
 * Builds a new plugin list each time the conversation kit asks, from settings fixed at
 * construction, so the conversation type it is passed does not change the result. Button indexes
 * count from 0 within addButtons alone. When videoVoip puts the two call plugins first, they do
 * not shift the index that JS receives.
 */
package com.dorrobex.rongchat.ui.plugins;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin board of the conversation page: the voice and video call plugins when videoVoip, then a
 * button per addButtons entry, whose click sends {"index": i} to the board click listener.
 */
public class ExtensionPlugins implements IExtensionModule {
    private final boolean videoVoip;
    private final JSONArray addButtons;
    private final UZModuleContext boardClickListener;

    public ExtensionPlugins(UZModuleContext uzContext, boolean videoVoip, JSONArray addButtons, UZModuleContext boardClickListener) {
        this.videoVoip = videoVoip;
        this.addButtons = addButtons;
        this.boardClickListener = boardClickListener;
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        if (videoVoip) {
            plugins.add(new AudioPlugin());
            plugins.add(new VideoPlugin());
        }
        // The null check sits in the loop condition, so a missing addButtons gives no buttons
        // rather than an error. An entry without a title gets an empty string, because that is
        // what optString returns for a missing key.
        for (int i = 0; addButtons != null && i < addButtons.length(); i++) {
            plugins.add(new ButtonPlugin(i, addButtons.optJSONObject(i).optString("title")));
        }
        return plugins;
    }

    private class ButtonPlugin implements IPluginModule {
        private final int index;
        private final String title;

        ButtonPlugin(int index, String title) {
            this.index = index;
            this.title = title;
        }

        @Override
        public String obtainTitle(Context context) {
            return title;
        }

        @Override
        public void onClick(Fragment currentFragment) {
            // With no board click listener registered, button clicks do nothing.
            if (boardClickListener == null) {
                return;
            }
            try {
                // For the second addButtons entry the payload is {"index":1}. In the page tests
                // the second entry is the 'Coupon' button.
                JSONObject json = new JSONObject();
                json.put("index", index);
                boardClickListener.success(json, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
