package com.dorrobex.rongchat.common;

/**
 * The SDK's connection status, as the numeric value that the SDK gives and the text that JS receives.
 */
public enum AdaptConnectionStatus {
    CONNECTED(0, "CONNECTED"),
    CONNECTING(1, "CONNECTING"),
    DISCONNECTED(2, "DISCONNECTED");

    private final int value;
    private final String msg;

    AdaptConnectionStatus(int value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    public static AdaptConnectionStatus fromValue(int value) {
        for (AdaptConnectionStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }

    public String getMsg() {
        return msg;
    }
}
