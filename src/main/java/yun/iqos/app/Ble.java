/*
 * Bridges numbered requests from MainActivity to a Bluetooth LE device and answers each one
 * through activity.ok or activity.fail. A scan or connect first passes through the permission step
 * in permissionResult. A scan then opens a picker dialog that fills as results arrive, and a
 * connect opens a GATT link, discovers services and records the allowed characteristics in chars.
 * After that, read, write and subscribe requests run one at a time. Each is matched to its GATT
 * callback through pending, operation and expected, and drop tears everything down and reports
 * failures. All state is touched on the main handler, since scan results are posted there and GATT
 * callbacks are delivered on it.
 */
package yun.iqos.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Ble {
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final String CORE = "daebb240-b041-11e4-9e45-0002a5d5c51b";
  private static final String CTRL = "e16c6e20-b041-11e4-a4c3-0002a5d5c51b";
  private static final String BATT = "f8a54120-b041-11e4-9be7-0002a5d5c51b";
  private static final String POWER = "ecdfa4c0-b041-11e4-8b67-0002a5d5c51b";
  /**
   * Android 12 (API 31) and later need the scan and connect permissions, while earlier versions
   * need fine location to scan.
   */
  private static final String[] PERMS = Build.VERSION.SDK_INT >= 31
    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

  private final MainActivity activity;
  private final BluetoothAdapter adapter;
  private BluetoothLeScanner scanner;
  private final SharedPreferences prefs;
  /**
   * Characteristics found by the last service discovery, keyed by UUID string; only these can be
   * read, written or subscribed.
   */
  private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
  /**
   * Device address mapped to display name; it is seeded from the saved device and grows with each
   * picker choice, but only a device exposing CORE is persisted.
   */
  private final Map<String, String> devices = new HashMap<>();
  private BluetoothGatt gatt;
  /**
   * Incremented on each connect so that requests and events tagged with an older session number
   * are rejected.
   */
  private int session;
  /**
   * Request id of a scan or connect still waiting on permissions; zero means none.
   */
  private int asking;
  /**
   * Request id of a connect still waiting for service discovery; zero means none.
   */
  private int connecting;
  /**
   * Request id of the single GATT operation in flight; zero means none.
   */
  private int pending;
  private int scanId;
  /**
   * When true, the scan lists every device instead of only likely matches.
   */
  private boolean all;
  private String connectKey;
  private String operation;
  private String expected;
  private ScanCallback scan;
  private AlertDialog picker;

  Ble(MainActivity activity) {
    this.activity = activity;
    BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
    adapter = manager == null ? null : manager.getAdapter();
    prefs = activity.getSharedPreferences("ble", Context.MODE_PRIVATE);
    String id = prefs.getString("id", null);
    // Only one remembered device survives a restart, because prefs store a single id and name
    // pair.
    if (id != null) devices.put(id, prefs.getString("name", "IQOS"));
  }

  private boolean allowed() {
    for (String p : PERMS) if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
    return true;
  }

  void request(int id, String op, JSONObject body) throws JSONException {
    if ("remembered".equals(op)) {
      JSONArray array = new JSONArray();
      for (Map.Entry<String, String> e : devices.entrySet()) array.put(MainActivity.obj("id", e.getKey(), "name", e.getValue()));
      activity.ok(id, array);
      return;
    }
    // Only one scan or connect may be active, and none may start while a connection exists.
    if (("scan".equals(op) || "connect".equals(op)) && (asking != 0 || scanId != 0 || gatt != null)) {
      activity.fail(id, "AbortError");
      return;
    }
    if ("scan".equals(op) || "connect".equals(op)) {
      asking = id;
      all = body.optBoolean("all");
      connectKey = "connect".equals(op) ? body.getString("key") : null;
      // When permissions are already granted, the same path runs at once with request code 83, the
      // code also passed to requestPermissions.
      if (allowed()) permissionResult(83); else activity.requestPermissions(PERMS, 83);
      // Bounds only the permission wait, since permissionResult clears asking. If the user has not
      // answered within 41 s for a scan or 12.5 s for a connect, the request is aborted.
      activity.main.postDelayed(() -> {
        if (asking == id) {
          asking = 0;
          activity.fail(id, "AbortError");
        }
      }, connectKey == null ? 41000 : 12500);
      return;
    }
    // Every other operation needs a live connection and the session number returned by connect.
    if (gatt == null || body.optInt("session") != session) {
      activity.fail(id, "NetworkError");
      return;
    }
    if ("disconnect".equals(op)) {
      drop(false);
      activity.ok(id, true);
      return;
    }
    // Android GATT handles one outstanding operation at a time, so a second request is refused
    // instead of queued.
    if (pending != 0) {
      activity.fail(id, "InvalidStateError");
      return;
    }
    String uuid = body.getString("key");
    BluetoothGattCharacteristic ch = chars.get(uuid);
    if (ch == null) {
      activity.fail(id, "NotFoundError");
      return;
    }
    boolean ok = false;
    switch (op) {
      case "read": ok = gatt.readCharacteristic(ch); break;
      case "write":
        // Only the control characteristic accepts writes, and only of 5 to 20 bytes
        JSONArray list = body.getJSONArray("bytes");
        if (uuid.equals(CTRL) && list.length() <= 20 && list.length() >= 5) {
          byte[] data = new byte[list.length()];
          // Values are narrowed to bytes, so 255 becomes -1 and 256 becomes 0; a non-numeric entry
          // throws JSONException to the caller.
          for (int i = 0; i < data.length; i++) data[i] = (byte) list.getInt(i);
          int type = body.optBoolean("fast") ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
          // API 33 added an overload that takes the data directly and returns a status code; older
          // versions stage the value on the characteristic object.
          if (Build.VERSION.SDK_INT >= 33) ok = gatt.writeCharacteristic(ch, data, type) == BluetoothGatt.GATT_SUCCESS;
          else {
            ch.setWriteType(type);
            ok = ch.setValue(data) && gatt.writeCharacteristic(ch);
          }
        }
        break;
      case "subscribe":
        BluetoothGattDescriptor d = ch.getDescriptor(CCC);
        if (d != null && gatt.setCharacteristicNotification(ch, true)) {
          // Notification is preferred when the characteristic supports it; otherwise indication is
          // requested.
          byte[] value = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
          ok = Build.VERSION.SDK_INT >= 33 ? gatt.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS
            : d.setValue(value) && gatt.writeDescriptor(d);
        }
        break;
    }
    if (!ok) {
      activity.fail(id, "NetworkError");
      return;
    }
    pending = id;
    operation = op;
    expected = uuid;
    // A reply that never arrives within 6.5 s tears down the whole connection, which also fails
    // this request.
    activity.main.postDelayed(() -> { if (pending == id) drop(true); }, 6500);
  }

  void permissionResult(int code) {
    // Ignores unrelated request codes and duplicate results after the request has already been
    // resolved or timed out.
    if (code != 83 || asking == 0) return;
    int id = asking;
    asking = 0;
    try {
      if (!allowed()) {
        activity.fail(id, "NotAllowedError");
        return;
      }
      if (adapter == null || !adapter.isEnabled()) {
        activity.toast(activity.t("请开启手机蓝牙后重试", "Turn Bluetooth on and try again"));
        activity.fail(id, "AbortError");
        return;
      }
      if (connectKey != null) {
        if (!devices.containsKey(connectKey)) {
          activity.fail(id, "NotFoundError");
          return;
        }
        // The new session number is returned to the caller on success and tags every later data
        // and end event.
        session++;
        connecting = id;
        gatt = adapter.getRemoteDevice(connectKey).connectGatt(activity, false, callback,
          BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, activity.main);
        // Fails the connect after 13.8 s if service discovery has not completed, because
        // drop(true) reports to connecting.
        activity.main.postDelayed(() -> {
          if (connecting == id) drop(true);
        }, 13800);
        // connectGatt may return null; drop then fails the pending connect at once.
        if (gatt == null) drop(true);
        return;
      }
      if (Build.VERSION.SDK_INT < 31) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager != null && (Build.VERSION.SDK_INT >= 28
          ? !manager.isLocationEnabled()
          : !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
          activity.toast(activity.t("此安卓版本需打开系统定位才能扫描蓝牙", "Enable location services to scan on this Android version"));
          activity.fail(id, "AbortError");
          return;
        }
      }
      beginScan(id);
    } catch (RuntimeException e) {
      // Runtime errors such as a revoked permission surface here; the handling depends on how far
      // the flow got, so the request id is reported exactly once.
      if (connecting == id) drop(true);
      else if (scanId == id) stopScan();
      else activity.fail(id, "NetworkError");
    }
  }

  private void beginScan(int id) {
    scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      activity.fail(id, "NotSupportedError");
      return;
    }
    scanId = id;
    List<String> ids = new ArrayList<>();
    List<String> names = new ArrayList<>();
    ArrayAdapter<String> adapterList = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
    // The list behind the dialog, together with ids and names at the same indexes, is shared with
    // the scan callback below.
    picker = new AlertDialog.Builder(activity)
      .setTitle(activity.t("正在查找附近设备…", "Searching nearby…"))
      .setAdapter(adapterList, (d, which) -> {
        // Ignores taps that arrive after this scan has ended.
        if (scanId != id) return;
        String key = ids.get(which);
        String name = names.get(which);
        // The choice is kept only in memory here; onServicesDiscovered persists it after a
        // successful connect.
        devices.put(key, name);
        finishScan();
        activity.ok(id, MainActivity.obj("id", key, "name", name));
      })
      .setNegativeButton(android.R.string.cancel, (d, which) -> stopScan())
      .setOnCancelListener(d -> stopScan())
      .show();
    scan = new ScanCallback() {
      @Override public void onScanResult(int type, ScanResult result) {
        // Scan results are posted to the main thread so they touch the lists and dialog on the
        // same thread as the rest of this class.
        activity.main.post(() -> {
          if (scanId != id) return;
          try {
            BluetoothDevice device = result.getDevice();
            String key = device.getAddress();
            // Scanners report the same device repeatedly, so each address is listed once.
            if (ids.contains(key)) return;
            ScanRecord record = result.getScanRecord();
            String name = record == null ? null : record.getDeviceName();
            if (name == null) name = device.getName();
            if (name == null) name = "BLE";
            boolean core = record != null && record.getServiceUuids() != null
              && record.getServiceUuids().contains(ParcelUuid.fromString(CORE));
            boolean likely = name.toUpperCase(Locale.ROOT).matches(".*(IQOS|ILUMA).*");
            if (!all && !core && !likely) return;
            ids.add(key);
            names.add(name);
            // getAddress returns the form AA:BB:CC:DD:EE:FF, so substring(12) shows the last two
            // octets, EE:FF, after the name.
            adapterList.add(name + "  ·  " + key.substring(12));
            picker.setTitle(activity.t("选择你的设备", "Select your device"));
          } catch (SecurityException e) {
            stopScan();
          }
        });
      }
      @Override public void onScanFailed(int error) {
        activity.main.post(() -> {
          if (scanId == id) {
            activity.toast(activity.t("扫描失败，请稍后再试", "Scan failed, try again shortly"));
            stopScan();
          }
        });
      }
    };
    scanner.startScan(null, new ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
    activity.main.postDelayed(() -> {
      // After 9 s with no match, the title hints at waking the device or rescanning with the all
      // flag.
      if (scanId == id && ids.isEmpty()) picker.setTitle(activity.t(
        "请唤醒设备，或取消后用兼容扫描", "Wake the device or retry with compatible scan"));
    }, 9000);
    // A scan never runs longer than 30 s; stopScan then fails the request with NotFoundError.
    activity.main.postDelayed(() -> {
      if (scanId == id) stopScan();
    }, 30000);
  }

  void cancelPicker() {
    // Covers a scan still waiting on permissions, which has no scanId yet and so would be missed
    // by stopScan.
    if (asking != 0 && connectKey == null) {
      activity.fail(asking, "AbortError");
      asking = 0;
    }
    stopScan();
  }

  void stopScan() {
    if (scanId != 0) {
      int id = scanId;
      finishScan();
      activity.fail(id, "NotFoundError");
    }
  }

  /**
   * Resets scan state without answering the request, so the caller decides between ok after a pick
   * and fail after a cancel. The stop call is wrapped because it can throw once the adapter is off
   * or permission is gone.
   */
  private void finishScan() {
    scanId = 0;
    if (picker != null) picker.dismiss();
    picker = null;
    try {
      if (scanner != null && scan != null) scanner.stopScan(scan);
    } catch (RuntimeException ignored) {}
    scan = null;
    scanner = null;
  }

  void shutdown() {
    stopScan();
    drop(false);
  }

  /**
   * gatt is cleared before disconnecting so that callbacks still arriving from the old connection
   * fail the g != gatt checks.
   */
  private void drop(boolean notify) {
    BluetoothGatt old = gatt;
    gatt = null;
    chars.clear();
    if (old != null) {
      try { old.disconnect(); } catch (RuntimeException ignored) {}
      try { old.close(); } catch (RuntimeException ignored) {}
    }
    // A connect that never finished is reported as a failed request; an established connection
    // instead gets an end event when notify is set.
    if (connecting != 0) activity.fail(connecting, "NetworkError");
    else if (notify && old != null) activity.event("end", session, null, null);
    activity.fail(pending, "NetworkError");
    connecting = 0;
    pending = 0;
  }

  private final BluetoothGattCallback callback = new BluetoothGattCallback() {
    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      // Callbacks from a connection that has since been dropped or replaced are ignored.
      if (g != gatt) return;
      if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
        drop(true);
      } else {
        try {
          if (state == BluetoothProfile.STATE_CONNECTED && !g.discoverServices()) drop(true);
        } catch (RuntimeException e) {
          drop(true);
        }
      }
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      // Discovery results only matter while the connect request is still open.
      if (g != gatt || connecting == 0) return;
      if (status != BluetoothGatt.GATT_SUCCESS) {
        drop(true);
        return;
      }
      JSONObject out = new JSONObject();
      try {
        for (BluetoothGattService service : g.getServices()) {
          String sid = service.getUuid().toString();
          // Only CORE and two standard services with fixed UUID prefixes are reported; the rest
          // are skipped.
          if (!CORE.equals(sid) && !sid.startsWith("0000180a-") && !sid.startsWith("0000180f-")) continue;
          JSONObject list = new JSONObject();
          out.put(sid, list);
          for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
            String uuid = ch.getUuid().toString();
            boolean known = CORE.equals(sid)
              ? uuid.equals(CTRL) || uuid.equals(BATT) || uuid.equals(POWER)
              : uuid.matches("00002(a19|a24|a26|a27|a28|a29|bea|bec)-0000-1000-8000-00805f9b34fb");
            if (!known) continue;
            chars.put(uuid, ch);
            // The reply maps each service UUID to an object whose keys are characteristic UUIDs
            // and whose values are property bitmasks.
            list.put(uuid, ch.getProperties());
          }
        }
        // Only a device exposing CORE is saved as the remembered device, replacing any earlier
        // one.
        if (out.has(CORE)) prefs.edit().putString("id", connectKey).putString("name", devices.get(connectKey)).apply();
        activity.ok(connecting, MainActivity.obj("session", session, "services", out));
        connecting = 0;
      } catch (Exception e) {
        drop(true);
      }
    }

    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
      complete(g, c, "read", s, c.getValue());
    }
    // API 33 passes the value directly; the older overload above reads it from the characteristic
    // instead.
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int s) {
      complete(g, c, "read", s, value);
    }
    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
      complete(g, c, "write", s, null);
    }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
      // A subscribe completes when its descriptor write does, so it is matched through the
      // descriptor's characteristic.
      complete(g, d.getCharacteristic(), "subscribe", s, null);
    }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      onCharacteristicChanged(g, c, c.getValue());
    }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
      // Notifications and indications are forwarded as events tagged with the session and
      // characteristic UUID, independent of pending.
      if (g == gatt) activity.event("data", session, c.getUuid().toString(), array(value));
    }
  };

  private void complete(BluetoothGatt g, BluetoothGattCharacteristic c, String op, int status, byte[] value) {
    // A callback settles the pending request only if its operation and characteristic UUID match;
    // any other callback is ignored and that request is left to its timeout.
    if (g != gatt || pending == 0 || !op.equals(operation) || !c.getUuid().toString().equals(expected)) return;
    int id = pending;
    pending = 0;
    if (status == BluetoothGatt.GATT_SUCCESS) activity.ok(id, array(value));
    else activity.fail(id, "NetworkError");
  }

  private static JSONArray array(byte[] value) {
    JSONArray out = new JSONArray();
    // Masks each byte to 0..255, so -1 becomes 255; a null value gives an empty array, as for
    // writes and subscribes.
    if (value != null) for (byte b : value) out.put(b & 0xff);
    return out;
  }
}
