// Stand-in for the hybrid-app engine's module base class: a module lives on the web view that the
// engine made it for.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public String getFeatureValue(String feature, String param) {
        return webView.getFeatureValue(feature, param);
    }
}
