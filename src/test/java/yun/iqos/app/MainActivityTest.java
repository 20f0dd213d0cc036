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
import org.robolectric.shadows.ShadowUsbManager;

public class MainActivityTest extends PageTest {
    private final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0xabcd, 0, 0, 0,
            "Maker", "Stick", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String pkg) { return ""; } });

    private UsbManager usb() { return activity.getSystemService(UsbManager.class); }

    /** Chooses the test device from the list, granted or not. */
    private void choose(boolean granted) {
        shadowOf(usb()).addOrUpdateUsbDevice(device, granted);
        post("{\"id\":2,\"action\":\"usbChoose\",\"lang\":\"en\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    /** Hands a broadcast to the app's receiver; grant stands for the action the app made for itself. */
    private void receive(String action, Intent intent) {
        ShadowApplication.Wrapper receiver = shadowOf(activity.getApplication()).getRegisteredReceivers().get(0);
        // The filter keeps its actions unordered: the grant action is the one that is not detach
        String grant = receiver.getIntentFilter().getAction(0);
        if (grant.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) grant = receiver.getIntentFilter().getAction(1);
        receiver.getBroadcastReceiver().onReceive(activity, intent.setAction(action == null ? grant : action));
        idle();
    }

    /** The permission broadcast that the app asked the system to send it for its selection. */
    private void grantBroadcast(int token) {
        receive(null, new Intent().putExtra("token", token));
    }

    private ValueCallback<Uri[]> pick(Uri[][] got) {
        ValueCallback<Uri[]> callback = v -> got[0] = v;
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, null);
        return callback;
    }

    private Intent picked(String uri) { return new Intent().setData(Uri.parse(uri)); }

    private void answerPicker(int result, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, data);
    }

    /** Waits for the save's writing thread to post its answer. */
    private String saved() throws Exception {
        for (int i = 0; i < 200 && !String.valueOf(last()).startsWith("yunAnswer[5"); i++) { Thread.sleep(10); idle(); }
        return last();
    }

    @Test public void startLoadsThePageAndAnswersTheBridge() throws Exception {
        assertEquals("https://appassets.androidplatform.net/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("YunAndroid.post"));
        WebSettings s = page.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getBlockNetworkLoads());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        View root = (View) page.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, root.getPaddingTop());
        assertEquals(4, root.getPaddingBottom());
        post("{\"id\":1,\"action\":\"remembered\",\"lang\":\"en\"}");
        assertEquals("yunAnswer[1,null,[]]", last());
    }
}
