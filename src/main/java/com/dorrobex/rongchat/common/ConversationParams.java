package com.dorrobex.rongchat.common;

import org.json.JSONArray;

/**
 * What openConversation hands to ConversationActivity.
 */
public class ConversationParams {
    public boolean hasBusinessCard;
    public boolean showSettingBtn;
    public boolean hasCountdown;
    public boolean isOnline;
    public boolean isNeedAlert;
    public boolean videoVoip;
    /** Seconds left; the page counts it down. */
    public int onlineCountDown;
    public String nickName;
    public String online;
    public String grade;
    public String numbers;
    public String portrait;
    public String targetId;
    public JSONArray commonPhrase;
}
