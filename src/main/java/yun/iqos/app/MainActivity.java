/*
 * Hosts a web page loaded from an app asset in a WebView and serves its requests for USB devices,
 * Bluetooth (through Ble), file saving and image picking. The page sends JSON messages through
 * Bridge, and they are handled on the main thread. Each answer goes back through window.yunAnswer
 * with the request id, an error name or null, and a result; unsolicited notices go through
 * window.yunEvent. USB access runs in order: choose, grant permission, open, close. A token
 * counter ties broadcasts and page calls to the current selection. After onDestroy the dead flag
 * silences toasts and page calls.
 */
package yun.iqos.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult, letting onActivityResult tell an image pick from a
     * save-document result.
     */
    private static final int PHOTO = 43, SAVE = 44;
    final Handler main = new Handler(Looper.getMainLooper());
    private WebView page;
    private Ble ble;
    private UsbManager manager;
    private UsbDevice selected;
    private UsbDeviceConnection usb;
    private byte[] exportData;
    private ValueCallback<Uri[]> photo;
    /**
     * token grows with each USB selection; usbRequest and saveRequest hold the page id still
     * awaiting an answer, with 0 meaning none.
     */
    private int token, usbRequest, saveRequest;
    /**
     * chinese picks the language of toasts and dialogs and is reset from the lang field of every
     * bridge message.
     */
    private boolean dead, chinese = true;
    /**
     * The random suffix makes the permission broadcast action unique to this activity instance;
     * the receiver listens for it from onCreate on.
     */
    private final String grant = "yun.iqos.app.USB_" + UUID.randomUUID();

    String t(String zh, String en) { return chinese ? zh : en; }
    void toast(String s) { if (!dead) Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Takes alternating keys and values, so keys must be Strings and the count even, or the cast
     * or index throws; obj("a",1,"b",2) gives {"a":1,"b":2}. A null value removes the key, so a
     * null product name is left out.
     */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    /**
     * The arguments become a JSON array, which is quoted as a JavaScript string, parsed by the
     * page and applied to the named window function only if it exists. For example,
     * callJs("yunAnswer", 5, null, true) runs window.yunAnswer.apply(null,
     * JSON.parse("[5,null,true]")).
     */
    private void callJs(String fn, Object... args) {
        if (dead) return;
        JSONArray a = new JSONArray();
        for (Object v : args) a.put(v == null ? JSONObject.NULL : v);
        // U+2028/U+2029 are not valid inside JavaScript string literals, so escape them
        String q = JSONObject.quote(a.toString())
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        page.evaluateJavascript(
                "window." + fn + " && window." + fn + ".apply(null,JSON.parse(" + q + "))", null);
    }
    /**
     * Id 0 means nobody waits for an answer, so closeUsb can call fail freely when no choice is
     * pending.
     */
    void ok(int id, Object result) { if (id != 0) callJs("yunAnswer", id, null, result); }
    void fail(int id, String name) { if (id != 0) callJs("yunAnswer", id, name, null); }
    void event(String name, int id, String property, Object value) { callJs("yunEvent", name, id, property, value); }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the broadcast carrying the current token counts; grants for an earlier
            // selection, made before token++, are ignored.
            if (grant.equals(action) && intent.getIntExtra("token", -1) == token) finishUsb();
            // Unplugging the selected device drops the connection and tells the page, using the
            // token it got for that device.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && selected != null
                    && selected.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                closeUsb();
                event("unplug", token, null, null);
            }
        }
    };

    private String asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16384];
            // Copies the asset in 16 KB chunks and decodes the whole result as UTF-8.
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ble = new Ble(this);
        manager = getSystemService(UsbManager.class);
        IntentFilter filter = new IntentFilter(grant);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported, so only this app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        FrameLayout root = new FrameLayout(this);
        page = new WebView(this);
        root.addView(page); setContentView(root);
        // From API 35 the window is edge to edge, so the root is padded by system bar, cutout and
        // keyboard insets. Returning CONSUMED keeps the WebView from applying them again.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((v, wi) -> {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime();
                Insets in = wi.getInsets(mask);
                v.setPadding(in.left, in.top, in.right, in.bottom);
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }
        WebSettings s = page.getSettings();
        // The page comes from a string, so it needs only JavaScript and DOM storage; file, content
        // and network loads stay off.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setBlockNetworkLoads(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        page.setWebViewClient(new WebViewClient() {
            // Only the two known upgrade pages may leave the app, and only in an external browser
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String value = u.toString();
                if (r.isForMainFrame() && ("https://iqos-firmware-upgrade-app.com/".equals(value)
                        || "https://www.iqos.com/gb/en/iluma-upgrade.html".equals(value)))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
                    catch (ActivityNotFoundException e) {
                        toast(t("没有可用浏览器", "Browser unavailable"));
                    }
                // Returning true for every URL keeps the WebView itself from navigating anywhere.
                return true;
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> file, FileChooserParams p) {
                // Only one chooser is pending at a time; an older callback gets null so the page's
                // earlier request ends.
                if (photo != null) photo.onReceiveValue(null);
                photo = file;
                try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PHOTO); }
                catch (ActivityNotFoundException e) { photo = null; file.onReceiveValue(null); }
                return true;
            }
        });
        page.addJavascriptInterface(new Bridge(), "YunAndroid");
        // The https base URL gives the page an origin, so DOM storage works for it.
        try { page.loadDataWithBaseURL("https://appassets.androidplatform.net/", asset("index.html"), "text/html", "UTF-8", null); }
        catch (IOException e) {
            toast(t("应用资源加载失败", "App resources unavailable"));
            finish();
        }
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }

    // Lets the page handle back first; if it does not, the task goes to the background
    private void handleBack() {
        page.evaluateJavascript("window.yunBack && window.yunBack()", result -> {
            // The result is the JSON form of the expression's value, so only a page returning
            // boolean true keeps the app in front.
            if (!"true".equals(result)) moveTaskToBack(true);
        });
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { handleBack(); }
    @Override protected void onPause() { page.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); page.onResume(); }
    /**
     * Scanning stops whenever the activity is no longer visible.
     */
    @Override protected void onStop() { ble.stopScan(); super.onStop(); }
    @Override protected void onDestroy() {
        // Set first, so the fail sent by closeUsb and any later callJs do nothing.
        // removeCallbacksAndMessages then drops the USB timeout and any queued bridge work.
        dead = true;
        ble.shutdown(); closeUsb(); unregisterReceiver(receiver); main.removeCallbacksAndMessages(null);
        if (photo != null) photo.onReceiveValue(null);
        ((ViewGroup) page.getParent()).removeView(page);
        page.removeJavascriptInterface("YunAndroid"); page.destroy(); super.onDestroy();
    }
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        ble.permissionResult(request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs are accepted; any other result counts as cancelled.
        if (uri != null && !"content".equals(uri.getScheme())) uri = null;
        if (request == PHOTO && photo != null) {
            photo.onReceiveValue(uri == null ? null : new Uri[]{uri});
            photo = null;
        }
        if (request == SAVE && saveRequest != 0) {
            // The id and data are taken and the fields cleared before the write, so a new save may
            // start at once. The write runs off the main thread and posts its answer back; "wt"
            // truncates an existing file.
            int id = saveRequest;
            byte[] out = exportData;
            saveRequest = 0; exportData = null;
            Uri target = uri;
            if (target == null) fail(id, "AbortError");
            else new Thread(() -> {
                try (OutputStream s = getContentResolver().openOutputStream(target, "wt")) { s.write(out); }
                catch (Exception e) { main.post(() -> fail(id, "WriteError")); return; }
                main.post(() -> ok(id, true));
            }).start();
        }
    }

    private void chooseUsb(int request) {
        // Both the dialog labels and the click lambda use this snapshot, so index i picks the
        // device shown at that position.
        List<UsbDevice> list = manager == null ? Collections.emptyList() : new ArrayList<>(manager.getDeviceList().values());
        if (list.isEmpty()) {
            toast(t("请用支持数据传输的 OTG 线连接设备", "Connect the device using a USB OTG data cable"));
            fail(request, "NotFoundError"); return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice d = list.get(i);
            // Vendor and product ids print as four hex digits, so a vendor id of 4660 shows as
            // 1234.
            names[i] = String.format(Locale.ROOT, "%s  %04X:%04X",
                    d.getProductName() == null ? "USB" : d.getProductName(), d.getVendorId(), d.getProductId());
        }
        new AlertDialog.Builder(this).setTitle(t("选择 USB 设备", "Select USB device"))
                .setItems(names, (d, i) -> {
                    // closeUsb first fails any earlier pending choice and drops the old
                    // connection; token++ makes older grant broadcasts and page tokens stale.
                    closeUsb(); selected = list.get(i); usbRequest = request; token++;
                    try {
                        if (manager.hasPermission(selected)) finishUsb(); else {
                            // Using token as the request code keeps each PendingIntent distinct.
                            // The intent is limited to this package, and one-shot and immutable
                            // flags are set.
                            PendingIntent pending = PendingIntent.getBroadcast(this, token,
                                    new Intent(grant).setPackage(getPackageName()).putExtra("token", token),
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                            manager.requestPermission(selected, pending);
                            // Give up if the permission dialog gets no answer in time
                            main.postDelayed(() -> { if (usbRequest == request) closeUsb(); }, 45000);
                        }
                    } catch (RuntimeException e) { closeUsb(); }
                }).setOnCancelListener(d -> fail(request, "NotFoundError"))
                .setNegativeButton(android.R.string.cancel, (d, i) -> fail(request, "NotFoundError"))
                .show();
    }

    private void finishUsb() {
        // A grant arriving after the request was answered, cancelled or timed out finds 0 here and
        // does nothing.
        if (usbRequest == 0) return;
        // A denied permission clears the selection and sends NotAllowedError.
        if (selected == null || !manager.hasPermission(selected)) { closeUsb(); return; }
        // The page must pass this token back for usbOpen and usbClose to act.
        ok(usbRequest, obj("token", token, "productName", selected.getProductName(),
                "manufacturerName", selected.getManufacturerName(),
                "vendorId", selected.getVendorId(), "productId", selected.getProductId()));
        usbRequest = 0;
    }

    private void closeUsb() {
        if (usb != null) usb.close();
        // fail sends nothing when usbRequest is already 0.
        usb = null; selected = null; fail(usbRequest, "NotAllowedError"); usbRequest = 0;
    }

    public final class Bridge {
        @JavascriptInterface public void post(final String json) {
            // WebView calls this on its own thread, so the work is posted to the main thread
            // alongside all other state changes. Null or over-long messages are dropped without an
            // answer.
            if (json == null || json.length() > 4_000_000) return;
            main.post(() -> {
                if (dead) return;
                int id = 0;
                try {
                    JSONObject body = new JSONObject(json);
                    // With the id read first, later errors are answered against it; if parsing
                    // fails the id stays 0 and no answer goes out.
                    id = body.getInt("id");
                    String action = body.getString("action");
                    chinese = body.optString("lang").startsWith("zh");
                    switch (action) {
                        case "usbChoose": chooseUsb(id); break;
                        case "cancelScan": ble.cancelPicker(); ok(id, true); break;
                        case "usbOpen":
                            // Opening needs the current token and a still-granted permission; a
                            // mismatch is reported as NotAllowedError.
                            if (token != body.optInt("token") || selected == null || !manager.hasPermission(selected))
                                throw new SecurityException();
                            if (usb != null) usb.close();
                            usb = manager.openDevice(selected);
                            if (usb == null) fail(id, "NetworkError"); else ok(id, true);
                            break;
                        case "usbClose":
                            // A stale token leaves the current device open but still answers ok.
                            if (token == body.optInt("token")) closeUsb();
                            ok(id, true); break;
                        case "save": {
                            // Only one save may wait for the document picker at a time.
                            if (saveRequest != 0) { fail(id, "AbortError"); break; }
                            boolean png = body.optBoolean("png", false);
                            String text = body.getString("text");
                            // PNG data arrives as Base64 text and is decoded; anything else is
                            // saved as UTF-8 CSV text.
                            exportData = png ? Base64.decode(text, Base64.DEFAULT)
                                    : text.getBytes(StandardCharsets.UTF_8);
                            saveRequest = id;
                            try {
                                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE).setType(png ? "image/png" : "text/csv")
                                        .putExtra(Intent.EXTRA_TITLE, body.getString("name")), SAVE);
                            } catch (RuntimeException | JSONException e) { saveRequest = 0; exportData = null; throw e; }
                            break;
                        }
                        // Any other action goes to Ble, which answers by the same id.
                        default: ble.request(id, action, body);
                    }
                } catch (SecurityException e) { fail(id, "NotAllowedError"); }
                catch (Exception e) { fail(id, "NetworkError"); }
            });
        }
    }
}
