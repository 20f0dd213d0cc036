/*
 * Drives the activity's Bluetooth LE bridge through Robolectric's Bluetooth shadows. Each test
 * posts JSON requests as the page would, makes shadow devices advertise or fire GATT callbacks,
 * and checks the yunAnswer or yunEvent call the page receives. The helpers build on each other in
 * order: advertise feeds scan results, scan opens the picker, tap answers request 2, and connect
 * opens a session whose GATT object later steps use. Each helper uses a fixed request id (2 scan,
 * 3 connect, 4 operate), so an assertion can tell which request an answer belongs to. Session
 * numbers start at 1 and count up across connections within one activity.
 */
package yun.iqos.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BleTest extends PageTest {
    /**
     * CORE is what makes a device appear in a filtered scan, and the tests below show CTRL is the
     * only key a write is accepted on.
     */
    private static final String CORE = "daebb240-b041-11e4-9e45-0002a5d5c51b";
    private static final String CTRL = "e16c6e20-b041-11e4-a4c3-0002a5d5c51b";
    private static final String BATT = "f8a54120-b041-11e4-9be7-0002a5d5c51b";
    private static final String LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * Added to every test characteristic; subscribing writes the enable-notification value to this
     * descriptor.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Only the last five characters, EE:01 and EE:02, appear in picker labels.
     */
    private static final String PEN = "AA:BB:CC:DD:EE:01", SPEAKER = "AA:BB:CC:DD:EE:02";
    private BluetoothAdapter adapter;

    /**
     * JUnit runs PageTest.start before this method, so activity already exists when the adapter is
     * fetched.
     */
    @Before public void bluetoothOn() {
        // Both runtime permissions are granted up front so scan and connect reach the adapter;
        // scanNeedsPermissionAndBluetooth takes scan permission away to test the refusal.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Makes a device advertise its name and, for a core device, the CORE service. */
    private void advertise(String address, String name, boolean core) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // Each advertising structure is a length byte, a type byte and the data, and the length
        // counts the type byte: for "Pen" that is 4, then 0x09, then three name bytes.
        record.write(text.length + 1); record.write(0x09); record.writeBytes(text);
        if (core) {
            UUID uuid = UUID.fromString(CORE);
            // 17 is the 16 UUID bytes plus the type byte.
            record.write(17); record.write(0x07);
            // The UUID is written least-significant half first, each half little-endian, which
            // gives the whole 128-bit value in reversed byte order.
            record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        }
        // -50 and 0 fill the signal strength and timestamp arguments of ScanResult.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()), -50, 0));
    }

    /** Starts a scan as request 2 and gives the labels that its picker lists. */
    private List<String> scan(boolean all) {
        // all set to false asks for a filtered list. The picker dialog must already be open after
        // the post, because the latest alert dialog is read straight away.
        post("{\"id\":2,\"action\":\"scan\",\"lang\":\"en\",\"all\":" + all + "}");
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        // Labels come from each item's toString, the same text the picker shows.
        for (int i = 0; i < items.getCount(); i++) labels.add(items.getItem(i).toString());
        return labels;
    }

    private void tap(int item) {
        // Clicking an item answers the pending scan; idle then runs whatever the click posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Makes the device advertise and picks it from a scan of all devices. */
    private void pick(String address, String name, boolean core) {
        advertise(address, name, core);
        // The label is the name, a spaced middle dot, then the address from index 12 on:
        // "AA:BB:CC:DD:EE:01" gives "Pen  ·  EE:01".
        tap(scan(true).indexOf(name + "  ·  " + address.substring(12)));
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // Every characteristic gets the CCC descriptor, whatever its properties, so subscribe
        // always has a descriptor to write.
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : chars) s.addCharacteristic(ch);
        return s;
    }

    /** The device's services: CORE with its known and one unknown characteristic, battery, and one unknown. */
    private static BluetoothGattService[] services() {
        // The three services exercise connect's filter: the 0000aaaa characteristic and the
        // 0000ffff service are left out of the connect answer, and reading 0000aaaa gives
        // NotFoundError.
        return new BluetoothGattService[]{
            service(CORE, characteristic(CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                    characteristic(BATT, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    characteristic("0000aaaa-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ)),
            service("0000180f-0000-1000-8000-00805f9b34fb", characteristic(LEVEL, BluetoothGattCharacteristic.PROPERTY_READ)),
            service("0000ffff-0000-1000-8000-00805f9b34fb", characteristic(LEVEL, BluetoothGattCharacteristic.PROPERTY_READ))};
    }

    /** Connects as request 3; the device comes up with the given services. */
    private BluetoothGatt connect(String address, BluetoothGattService... services) {
        // The address must have been picked first, otherwise connect answers NotFoundError.
        post("{\"id\":3,\"action\":\"connect\",\"lang\":\"en\",\"key\":\"" + address + "\"}");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect adds a BluetoothGatt to the device's list, so the newest one belongs to
        // this request; reconnects in the same test leave older ones ahead of it.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Services are added before the connection change so any discovery that follows the
        // connection finds them.
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // idle runs the connection callback and what it posts, so the connect answer is in place
        // when this returns.
        idle();
        return gatt;
    }

    private BluetoothGatt connectPen() {
        pick(PEN, "Pen", true);
        return connect(PEN, services());
    }

    /**
     * Sends an operation as request 4 on session 1. The shadow calls back before the GATT call
     * returns, where the phone posts the callback to the app's handler, so tests call it again.
     */
    private void operate(String action, String key, String more) {
        // more is spliced in before the closing brace, so it must begin with a comma, as in
        // ",\"bytes\":[...]"; an empty string adds no fields.
        post("{\"id\":4,\"action\":\"" + action + "\",\"lang\":\"en\",\"session\":1,\"key\":\"" + key + "\"" + more + "}");
    }

    private BluetoothGattCharacteristic find(BluetoothGatt gatt, String uuid) {
        // Looks only inside CORE, so LEVEL, which lives in the other services, cannot be found
        // this way.
        return gatt.getService(UUID.fromString(CORE)).getCharacteristic(UUID.fromString(uuid));
    }

    @Test public void scanListsLikelyDevicesAndAnswersTheTappedOne() throws Exception {
        advertise(PEN, "Pen", true);
        advertise(SPEAKER, "Speaker", false);
        // With all false only Pen, the device advertising CORE, is listed; Speaker appears once
        // all is true.
        assertEquals(List.of("Pen  ·  EE:01"), scan(false));
        tap(0);
        // The result carries the full address as id and the advertised name.
        assertEquals("yunAnswer[2,null,{\"id\":\"AA:BB:CC:DD:EE:01\",\"name\":\"Pen\"}]", last());
        assertEquals(2, scan(true).size());
    }

    @Test public void scanNeedsPermissionAndBluetooth() throws Exception {
        // With the adapter off, scan answers AbortError at once and shows a toast.
        shadowOf(adapter).setEnabled(false);
        post("{\"id\":2,\"action\":\"scan\",\"lang\":\"en\"}");
        assertEquals("yunAnswer[2,\"AbortError\",null]", last());
        assertEquals("Turn Bluetooth on and try again", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        post("{\"id\":3,\"action\":\"scan\",\"lang\":\"en\"}");
        // The denial is handed to the activity as its permission result, and request 3 ends with
        // NotAllowedError.
        activity.onRequestPermissionsResult(83, new String[]{Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("yunAnswer[3,\"NotAllowedError\",null]", last());
    }

    @Test public void scanEndsOnCancelTimeoutOrStop() throws Exception {
        scan(false);
        // A second scan while the picker is open is refused with AbortError, and request 2 keeps
        // running.
        post("{\"id\":5,\"action\":\"scan\",\"lang\":\"en\"}");
        assertEquals("yunAnswer[5,\"AbortError\",null]", last());
        // Cancelling the picker ends request 2 with NotFoundError.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("yunAnswer[2,\"NotFoundError\",null]", last());
        scan(false);
        // cancelScan both stops the LE scan and dismisses the picker.
        post("{\"id\":6,\"action\":\"cancelScan\",\"lang\":\"en\"}");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        scan(false);
        // After 30 seconds with no choice, the scan times out with NotFoundError.
        later(30000);
        assertEquals("yunAnswer[2,\"NotFoundError\",null]", last());
        scan(false);
        // Stopping the activity also ends a pending scan and stops the scanner.
        controller.pause().stop();
        assertEquals("yunAnswer[2,\"NotFoundError\",null]", last());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test public void connectAnswersTheAllowedServicesAndRemembersACoreDevice() throws Exception {
        pick(SPEAKER, "Speaker", false);
        // Speaker has no CORE but was picked, so it becomes session 1; Pen, connected after the
        // disconnect, gets session 2, so numbers are not reused.
        connect(SPEAKER, service("0000180f-0000-1000-8000-00805f9b34fb"));
        post("{\"id\":4,\"action\":\"disconnect\",\"lang\":\"en\",\"session\":1}");
        connectPen();
        JSONArray answer = new JSONArray(last().substring("yunAnswer".length()));
        assertEquals(3, answer.getInt(0));
        JSONObject result = answer.getJSONObject(2), services = result.getJSONObject("services");
        assertEquals(2, result.getInt("session"));
        // Two services come back: CORE with only CTRL and BATT, and the 180f service. The 0000ffff
        // service and the 0000aaaa characteristic are left out even though the device offers them.
        assertEquals(2, services.length());
        assertEquals(2, services.getJSONObject(CORE).length());
        // Each characteristic maps to its property bits as an integer.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                services.getJSONObject(CORE).getInt(CTRL));
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ,
                services.getJSONObject("0000180f-0000-1000-8000-00805f9b34fb").getInt(LEVEL));
        post("{\"id\":5,\"action\":\"remembered\",\"lang\":\"en\"}");
        // Within this activity, both picked devices are listed.
        assertEquals(2, new JSONArray(last().substring("yunAnswer".length())).getJSONArray(2).length());
        // start builds a fresh activity, and only Pen, the CORE device, is listed again.
        start();
        post("{\"id\":1,\"action\":\"remembered\",\"lang\":\"en\"}");
        assertEquals("yunAnswer[1,null,[{\"id\":\"AA:BB:CC:DD:EE:01\",\"name\":\"Pen\"}]]", last());
    }

    @Test public void connectFailsForUnknownKeyBusyLinkOrNoAnswer() throws Exception {
        post("{\"id\":3,\"action\":\"connect\",\"lang\":\"en\",\"key\":\"" + PEN + "\"}");
        // PEN has not been picked in this activity yet, so its key is unknown.
        assertEquals("yunAnswer[3,\"NotFoundError\",null]", last());
        pick(PEN, "Pen", true);
        post("{\"id\":3,\"action\":\"connect\",\"lang\":\"en\",\"key\":\"" + PEN + "\"}");
        // A second connect while the first is pending is refused, for id 5 only.
        post("{\"id\":5,\"action\":\"connect\",\"lang\":\"en\",\"key\":\"" + PEN + "\"}");
        assertEquals("yunAnswer[5,\"AbortError\",null]", last());
        // With no connection change, the pending connect gives up; 13.8 seconds is enough to reach
        // NetworkError.
        later(13800);
        assertEquals("yunAnswer[3,\"NetworkError\",null]", last());
        post("{\"id\":3,\"action\":\"connect\",\"lang\":\"en\",\"key\":\"" + PEN + "\"}");
        // A failed connection change also ends the attempt with NetworkError.
        shadowOf(adapter.getRemoteDevice(PEN)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("yunAnswer[3,\"NetworkError\",null]", last());
    }

    @Test public void readAnswersTheValueAsBytes() throws Exception {
        BluetoothGatt gatt = connectPen();
        operate("read", BATT, "");
        // The callback is called by hand, as the operate comment explains. Bytes are answered as
        // unsigned numbers, so (byte) 200 appears as 200.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, find(gatt, BATT), new byte[]{1, (byte) 200}, 0);
        assertEquals("yunAnswer[4,null,[1,200]]", last());
    }

    @Test public void writeSendsBytesToTheControlCharacteristic() throws Exception {
        BluetoothGatt gatt = connectPen();
        // 255 in the request is written as the signed byte -1, and a successful write answers an
        // empty array.
        operate("write", CTRL, ",\"bytes\":[1,2,3,4,255],\"fast\":true");
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, find(gatt, CTRL), 0);
        assertEquals("yunAnswer[4,null,[]]", last());
        assertArrayEquals(new byte[]{1, 2, 3, 4, -1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test public void writeIsRefusedOffControlOrOutsideFiveToTwentyBytes() throws Exception {
        connectPen();
        // BATT is readable but is not the write key, so the write is refused.
        operate("write", BATT, ",\"bytes\":[1,2,3,4,5]");
        assertEquals("yunAnswer[4,\"NetworkError\",null]", last());
        // Four bytes and twenty-one bytes are both refused, so only lengths 5 to 20 reach CTRL.
        operate("write", CTRL, ",\"bytes\":[1,2,3,4]");
        assertEquals("yunAnswer[4,\"NetworkError\",null]", last());
        operate("write", CTRL, ",\"bytes\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21]");
        assertEquals("yunAnswer[4,\"NetworkError\",null]", last());
    }

    @Test public void subscribeEnablesNotificationAndForwardsData() throws Exception {
        BluetoothGatt gatt = connectPen();
        BluetoothGattCharacteristic battery = find(gatt, BATT);
        // Lets the shadow accept notification on the battery characteristic.
        shadowOf(gatt).allowCharacteristicNotification(battery);
        operate("subscribe", BATT, "");
        // The subscribe answer comes only after the CCC descriptor write completes, and the bytes
        // written are the enable-notification value.
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, battery.getDescriptor(CCC), 0);
        assertEquals("yunAnswer[4,null,[]]", last());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Later value changes arrive as a data event carrying session 1, the characteristic UUID
        // and the bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery, new byte[]{5});
        assertEquals("yunEvent[\"data\",1,\"" + BATT + "\",[5]]", last());
    }

    @Test public void disconnectEndsTheSessionAndALostLinkSendsEnd() throws Exception {
        BluetoothGatt gatt = connectPen();
        post("{\"id\":4,\"action\":\"disconnect\",\"lang\":\"en\",\"session\":1}");
        assertEquals("yunAnswer[4,null,true]", last());
        // Disconnect closes the GATT object, and later requests on session 1 fail with
        // NetworkError.
        assertTrue(shadowOf(gatt).isClosed());
        operate("read", BATT, "");
        assertEquals("yunAnswer[4,\"NetworkError\",null]", last());
        connect(PEN, services());
        // A link dropped by the device rather than the page sends an end event for session 2, with
        // null key and value.
        shadowOf(adapter.getRemoteDevice(PEN)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("yunEvent[\"end\",2,null,null]", last());
    }

    @Test public void operationsRunOneAtATimeAndAnUnansweredOneDropsTheLink() throws Exception {
        BluetoothGatt gatt = connectPen();
        // 0000aaaa exists in CORE but is not allowed, so reading it gives NotFoundError.
        operate("read", "0000aaaa-0000-1000-8000-00805f9b34fb", "");
        assertEquals("yunAnswer[4,\"NotFoundError\",null]", last());
        // Request 5 is left unanswered so that it holds the single operation slot.
        post("{\"id\":5,\"action\":\"read\",\"lang\":\"en\",\"session\":1,\"key\":\"" + BATT + "\"}");
        // Request 4 arrives while 5 is outstanding and is refused with InvalidStateError rather
        // than queued.
        operate("read", LEVEL, "");
        assertEquals("yunAnswer[4,\"InvalidStateError\",null]", last());
        // After 6.5 seconds the stuck read fails with NetworkError, and the whole link is closed.
        later(6500);
        assertEquals("yunAnswer[5,\"NetworkError\",null]", last());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
