package com.dorrobex.rongchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives UIRongChat as the engine does. The stand-ins are singletons, so each test uses users of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestCase {
    protected Activity host;
    protected UIRongChat module;

    @Before
    public void makeModule() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UIRongChat(new UZWebView(host, new JSONObject("{UIRongChat:{appKey:'test-app-key',iflyAppID:'test-ifly'}}")));
        call("init", "{}");
    }

    /** What a call's context received, in order; a failure's err object stands under "err". */
    protected List<JSONObject> call(String method, String args) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        UZModuleContext context = new UZModuleContext(args, (ret, err, delete) -> {
            try {
                results.add(err == null ? ret : ret.put("err", err));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        UIRongChat.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return results;
    }

    /** The last thing that the call answered. */
    protected JSONObject answer(String method, String args) throws Exception {
        List<JSONObject> results = call(method, args);
        return results.get(results.size() - 1);
    }

    protected void connect(String user) throws Exception {
        call("connect", "{token:'" + user + "'}");
    }

    /** Sends a text from one user to another and answers the sender's messageId. */
    protected int send(String from, String to, String text) throws Exception {
        connect(from);
        return answer("sendMessage", "{targetId:'" + to + "', text:'" + text + "'}").getInt("messageId");
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
