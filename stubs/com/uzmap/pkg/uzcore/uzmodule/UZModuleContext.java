// Stand-in for the hybrid-app engine's call context: the JS arguments of one call, and the way back
// to the JS callback that the engine gave with them.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {
    /** The JS function that a call's results go to; err is null on success. */
    public interface JsCallback {
        void call(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JsCallback callback;

    public UZModuleContext(String args, JsCallback callback) throws JSONException {
        super(args);
        this.callback = callback;
    }

    public void success(JSONObject ret, boolean delete) {
        callback.call(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.call(ret, err, delete);
    }
}
