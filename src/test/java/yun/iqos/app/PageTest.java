package yun.iqos.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the host does and talks to it as its page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView page;

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Posts a message through the bridge, as the page's script does, and runs the queued work. */
    void post(String json) {
        ((MainActivity.Bridge) shadowOf(page).getJavascriptInterface("YunAndroid")).post(json);
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The last call to the page, as the function name and its arguments: yunAnswer[1,null,true]. */
    String last() throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        if (js == null || !js.contains("JSON.parse(")) return js;
        String fn = js.substring("window.".length(), js.indexOf(' '));
        String quoted = js.substring(js.indexOf("JSON.parse(") + 11, js.length() - 2);
        return fn + new JSONArray((String) new JSONTokener(quoted).nextValue());
    }
}
