// Stand-in for the hybrid-app engine's web view: the host makes it with its Context and the app's
// feature settings (what the engine reads from the app's config), and modules read both.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import org.json.JSONObject;

public class UZWebView {
    private final Context context;
    private final JSONObject features;

    public UZWebView(Context context, JSONObject features) {
        this.context = context;
        this.features = features;
    }

    public Context getContext() {
        return context;
    }

    public String getFeatureValue(String feature, String param) {
        JSONObject settings = features.optJSONObject(feature);
        return settings == null ? null : settings.optString(param, null);
    }
}
