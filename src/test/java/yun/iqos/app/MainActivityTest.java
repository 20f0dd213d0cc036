/*
 * Checks the activity's duties other than Bluetooth through Robolectric. These cover loading the
 * page and its WebView settings, the back key, which links open a browser, the image picker, and
 * saving through the document picker. They also cover USB device choice, permission, open and
 * close, and passing lifecycle calls to the WebView. Most tests post a bridge request and read the
 * resulting page call with last(); where the system would reply, the tests deliver the reply by
 * hand, through answerPicker for started activities and receive for broadcasts. Choosing a USB
 * device hands out a token, and later open and close requests must name the current token while
 * permission is still held.
 */
package yun.iqos.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public class MainActivityTest extends PageTest {
    /**
     * Vendor 0x1234 and product 0xabcd reach the page as 4660 and 43981, and the picker label
     * shows them as upper-case hex, 1234:ABCD.
     */
    private final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0xabcd, 0, 0, 0,
            "Maker", "Stick", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String pkg) { return ""; } });

    private UsbManager usb() { return activity.getSystemService(UsbManager.class); }

    /** Chooses the test device from the list, granted or not. */
    private void choose(boolean granted) {
        // granted decides whether the USB shadow already reports permission for the device.
        shadowOf(usb()).addOrUpdateUsbDevice(device, granted);
        post("{\"id\":2,\"action\":\"usbChoose\",\"lang\":\"en\"}");
        // Item 0 is this device, the only one added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    /** Hands a broadcast to the app's receiver; grant stands for the action the app made for itself. */
    private void receive(String action, Intent intent) {
        // Only the first registered receiver is used; it holds both the detach action and the
        // grant action.
        ShadowApplication.Wrapper receiver = shadowOf(activity.getApplication()).getRegisteredReceivers().get(0);
        // The filter keeps its actions unordered: the grant action is the one that is not detach
        String grant = receiver.getIntentFilter().getAction(0);
        if (grant.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) grant = receiver.getIntentFilter().getAction(1);
        // A null action stands for the grant action found above; any other action is used as
        // given.
        receiver.getBroadcastReceiver().onReceive(activity, intent.setAction(action == null ? grant : action));
        idle();
    }

    /** The permission broadcast that the app asked the system to send it for its selection. */
    private void grantBroadcast(int token) {
        // The token travels as an int extra; a token other than the current one is ignored, as
        // usbChooseFailsWithoutDeviceChoiceOrPermission shows.
        receive(null, new Intent().putExtra("token", token));
    }

    private ValueCallback<Uri[]> pick(Uri[][] got) {
        // The callback stores whatever the chooser gives, including null, into got[0], so tests
        // seed it with a non-null value to see a null arrive.
        ValueCallback<Uri[]> callback = v -> got[0] = v;
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, null);
        return callback;
    }

    private Intent picked(String uri) { return new Intent().setData(Uri.parse(uri)); }

    private void answerPicker(int result, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the pending activity-for-result request and feeds the result back, as the system
        // would when the picker closes.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, data);
    }

    /** Waits for the save's writing thread to post its answer. */
    private String saved() throws Exception {
        // Tries up to 200 rounds of 10 ms, about two seconds, idling the main looper each round so
        // the answer the thread posted can run. String.valueOf keeps a null last() from throwing.
        for (int i = 0; i < 200 && !String.valueOf(last()).startsWith("yunAnswer[5"); i++) { Thread.sleep(10); idle(); }
        return last();
    }

    @Test public void startLoadsThePageAndAnswersTheBridge() throws Exception {
        // The page is loaded as data under a fixed https base, and the markup includes the bridge
        // call.
        assertEquals("https://appassets.androidplatform.net/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("YunAndroid.post"));
        WebSettings s = page.getSettings();
        // Script and DOM storage are on and network loads are blocked, while file and content
        // access are off.
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getBlockNetworkLoads());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        View root = (View) page.getParent();
        // Insets of 1, 2, 3 and 4 for left, top, right and bottom leave top padding 2 and bottom
        // padding 4 on the WebView's parent.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, root.getPaddingTop());
        assertEquals(4, root.getPaddingBottom());
        post("{\"id\":1,\"action\":\"remembered\",\"lang\":\"en\"}");
        // No device has been remembered yet, so the list is empty.
        assertEquals("yunAnswer[1,null,[]]", last());
    }

    @SuppressWarnings("deprecation")
    @Test public void backAsksThePageFirst() throws Exception {
        activity.onBackPressed();
        // Back is first offered to the page's yunBack function.
        assertEquals("window.yunBack && window.yunBack()", last());
        // "true" means the page handled back, so the task stays; "false" moves the task to the
        // back.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** A tap on a link in the page's main frame; true when the WebView is kept from going there. */
    private boolean tap(String url) {
        // The proxy answers getUrl with the tapped URL and true for every other method, which
        // covers boolean questions such as whether the request is for the main frame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : true);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    @Test public void onlyTheUpgradeLinksLeaveForTheBrowser() {
        String upgrade = "https://www.iqos.com/gb/en/iluma-upgrade.html";
        // Every link is kept out of the WebView, but only the upgrade link also starts a view
        // intent; example.com starts nothing.
        assertTrue(tap(upgrade));
        assertTrue(tap("https://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(upgrade, browser.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        post("{\"id\":1,\"action\":\"remembered\",\"lang\":\"en\"}");
        // checkActivities makes the shadow refuse to start an activity that nothing resolves, so
        // the browser launch fails and a toast is shown instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(tap("https://iqos-firmware-upgrade-app.com/"));
        assertEquals("Browser unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test public void imagePickGivesTheContentUri() {
        Uri[][] got = {null};
        pick(got);
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answerPicker(Activity.RESULT_OK, picked("content://docs/1"));
        // A content URI from an OK result is passed straight to the callback.
        assertEquals("content://docs/1", got[0][0].toString());
    }

    @Test public void imagePickGivesNullForOtherResults() {
        Uri[][] first = {{Uri.EMPTY}}, second = {{Uri.EMPTY}};
        pick(first);
        // Opening a second chooser while the first is open ends the first with null.
        pick(second);
        assertNull(first[0]);
        // A file URI is not passed on, even with RESULT_OK.
        answerPicker(Activity.RESULT_OK, picked("file:///sdcard/a.png"));
        assertNull(second[0]);
    }

    @Test public void savePngWritesTheDecodedBytes() throws Exception {
        Uri target = Uri.parse("content://docs/out.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        // With png true the text is Base64, so "AQID" becomes bytes 1, 2, 3 as asserted below; the
        // document request is typed image/png and titled with the name.
        post("{\"id\":5,\"action\":\"save\",\"lang\":\"en\",\"name\":\"a.png\",\"png\":true,\"text\":\"AQID\"}");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("image/png", request.getType());
        assertEquals("a.png", request.getStringExtra(Intent.EXTRA_TITLE));
        answerPicker(Activity.RESULT_OK, new Intent().setData(target));
        // The write happens on another thread, so saved waits for its answer.
        assertEquals("yunAnswer[5,null,true]", saved());
        assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
    }

    @Test public void saveFailsWhenCancelledBusyOrUnwritable() throws Exception {
        // A save without a name is refused with NetworkError.
        post("{\"id\":3,\"action\":\"save\",\"lang\":\"en\",\"text\":\"x\"}");
        assertEquals("yunAnswer[3,\"NetworkError\",null]", last());
        post("{\"id\":4,\"action\":\"save\",\"lang\":\"en\",\"name\":\"a.csv\",\"text\":\"x\"}");
        // A .csv name asks for text/csv.
        assertEquals("text/csv", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        // A second save while the picker is open is refused with AbortError, and request 4 keeps
        // waiting.
        post("{\"id\":6,\"action\":\"save\",\"lang\":\"en\",\"name\":\"b.csv\",\"text\":\"y\"}");
        assertEquals("yunAnswer[6,\"AbortError\",null]", last());
        // A cancelled picker ends request 4 with AbortError.
        answerPicker(Activity.RESULT_CANCELED, null);
        assertEquals("yunAnswer[4,\"AbortError\",null]", last());
        Uri target = Uri.parse("content://docs/out.csv");
        // Every write to this stream throws, so the save ends with WriteError instead of true.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("full"); }
        });
        post("{\"id\":5,\"action\":\"save\",\"lang\":\"en\",\"name\":\"a.csv\",\"text\":\"x\"}");
        answerPicker(Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("yunAnswer[5,\"WriteError\",null]", saved());
    }

    @Test public void usbChooseAsksPermissionAndAnswersTheDevice() throws Exception {
        choose(false);
        // The label is the product name followed by the ids in upper-case hex.
        assertEquals("Stick  1234:ABCD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        // Permission is granted on the shadow first, then the broadcast with token 1 completes
        // request 2 with the device's names and ids.
        grantBroadcast(1);
        assertEquals("yunAnswer[2,null,{\"token\":1,\"productName\":\"Stick\",\"manufacturerName\":\"Maker\","
                + "\"vendorId\":4660,\"productId\":43981}]", last());
    }

    @Test public void usbChooseFailsWithoutDeviceChoiceOrPermission() throws Exception {
        post("{\"id\":2,\"action\":\"usbChoose\",\"lang\":\"en\"}");
        // With no device attached, the request ends with NotFoundError and the OTG toast.
        assertEquals("yunAnswer[2,\"NotFoundError\",null]", last());
        assertEquals("Connect the device using a USB OTG data cable", ShadowToast.getTextOfLatestToast());
        shadowOf(usb()).addOrUpdateUsbDevice(device, false);
        post("{\"id\":3,\"action\":\"usbChoose\",\"lang\":\"en\"}");
        // Cancelling the list ends request 3 with NotFoundError.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("yunAnswer[3,\"NotFoundError\",null]", last());
        choose(false);
        // Token 0 is not the one issued, so nothing is answered and the last call is still request
        // 3's.
        grantBroadcast(0);
        assertEquals("yunAnswer[3,\"NotFoundError\",null]", last());
        // The matching token, without permission held, answers NotAllowedError.
        grantBroadcast(1);
        assertEquals("yunAnswer[2,\"NotAllowedError\",null]", last());
        choose(false);
        // With no broadcast at all, request 2 fails with NotAllowedError after 45 seconds.
        later(45000);
        assertEquals("yunAnswer[2,\"NotAllowedError\",null]", last());
    }

    /** A USB connection that counts its closings. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCountedConnection extends ShadowUsbDeviceConnection {
        /**
         * The count is static because Robolectric creates the shadow instance; the test resets it
         * just before the count matters.
         */
        static int closed;
        @Implementation protected void close() { closed++; }
    }

    @Config(shadows = ShadowCountedConnection.class)
    @Test public void usbOpenAndCloseNeedTheCurrentTokenAndPermission() throws Exception {
        choose(true);
        post("{\"id\":7,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        assertEquals("yunAnswer[7,null,true]", last());
        ShadowCountedConnection.closed = 0;
        // Opening again with the same token closes the earlier connection exactly once.
        post("{\"id\":13,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        assertEquals(1, ShadowCountedConnection.closed);
        // Token 0 is refused for opening, yet closing with it still answers true.
        post("{\"id\":8,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":0}");
        assertEquals("yunAnswer[8,\"NotAllowedError\",null]", last());
        post("{\"id\":9,\"action\":\"usbClose\",\"lang\":\"en\",\"token\":0}");
        assertEquals("yunAnswer[9,null,true]", last());
        // Once permission is revoked, the current token no longer opens the device.
        shadowOf(usb()).revokePermission(device, activity.getPackageName());
        post("{\"id\":10,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        assertEquals("yunAnswer[10,\"NotAllowedError\",null]", last());
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        // After usbClose with token 1, that token is spent even though permission is back.
        post("{\"id\":11,\"action\":\"usbClose\",\"lang\":\"en\",\"token\":1}");
        post("{\"id\":12,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        assertEquals("yunAnswer[12,\"NotAllowedError\",null]", last());
    }

    /** A USB manager that cannot open any device. */
    @Implements(UsbManager.class)
    public static class ShadowClosedUsbManager extends ShadowUsbManager {
        /**
         * Returning null makes every open attempt fail.
         */
        @Implementation protected UsbDeviceConnection openDevice(UsbDevice device) { return null; }
    }

    @Config(shadows = ShadowClosedUsbManager.class)
    @Test public void usbOpenFailsWhenTheDeviceWillNotOpen() throws Exception {
        choose(true);
        post("{\"id\":7,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        // A device that will not open gives NetworkError rather than NotAllowedError.
        assertEquals("yunAnswer[7,\"NetworkError\",null]", last());
    }

    @Test public void unplugClosesTheDeviceAndTellsThePage() throws Exception {
        choose(true);
        post("{\"id\":7,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        // Detaching the open device sends an unplug event with its token, and that token can no
        // longer be opened.
        receive(UsbManager.ACTION_USB_DEVICE_DETACHED, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("yunEvent[\"unplug\",1,null,null]", last());
        post("{\"id\":8,\"action\":\"usbOpen\",\"lang\":\"en\",\"token\":1}");
        assertEquals("yunAnswer[8,\"NotAllowedError\",null]", last());
    }

    @Test public void eachMessagePicksTheLanguage() {
        // zh-CN selects the Chinese text of the no-device toast.
        post("{\"id\":2,\"action\":\"usbChoose\",\"lang\":\"zh-CN\"}");
        assertEquals("请用支持数据传输的 OTG 线连接设备", ShadowToast.getTextOfLatestToast());
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        // en-GB selects the English strings.
        post("{\"id\":3,\"action\":\"usbChoose\",\"lang\":\"en-GB\"}");
        assertEquals("Select USB device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void lifecyclePassesToThePageAndDestroyEndsEverything() throws Exception {
        controller.pause();
        // Pause and resume are passed on to the WebView.
        assertTrue(shadowOf(page).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(page).wasOnResumeCalled());
        Uri[][] got = {{Uri.EMPTY}};
        pick(got);
        choose(false);
        // The activity is destroyed with a chooser open and a USB choice still pending.
        controller.pause().stop().destroy();
        idle();
        later(45000);
        // The chooser is ended with null, and even after 45 seconds nothing is called on the page,
        // since last() stays null.
        assertNull(got[0]);
        assertNull(last());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
