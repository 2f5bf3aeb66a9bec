// Plays the engine's part for this module, and no more: makes a host Activity, a UZWebView with the
// app's feature settings and a UIRongChat, then calls jsmethod_<method> for each line of a calls file
// (-Dcalls, default examples/calls.txt): `method {json args}`, or `sleep N` to run the main looper for
// N seconds. Each result prints as `method -> ret` (or `method -> ret err`).
// Run: mvn -q test -Dtest=ExampleHost -Dcalls=examples/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dorrobex.rongchat.UIRongChat;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private final List<ActivityController<? extends Activity>> pages = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject features = new JSONObject("{\"UIRongChat\":{\"appKey\":\"example-app-key\",\"iflyAppID\":\"example-ifly-id\"}}");
        UIRongChat module = new UIRongChat(new UZWebView(host, features));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (call[0].equals("sleep")) {
                for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(call[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else {
                UZModuleContext context = new UZModuleContext(call.length > 1 ? call[1] : "{}",
                        (ret, err, delete) -> System.out.println(call[0] + " -> " + ret + (err == null ? "" : " " + err)));
                UIRongChat.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, context);
            }
            settle(host);
        }
    }

    /** What Android does between calls: runs the main looper, starts the activities asked for, destroys finished ones. */
    private void settle(Activity host) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(host).getNextStartedActivity()) != null; ) {
            ResolveInfo resolved = host.getPackageManager().resolveActivity(intent, 0);
            pages.add(Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent).setup());
        }
        for (Iterator<ActivityController<? extends Activity>> it = pages.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> page = it.next();
            if (page.get().isFinishing()) {
                page.pause().stop().destroy();
                it.remove();
            }
        }
    }
}
