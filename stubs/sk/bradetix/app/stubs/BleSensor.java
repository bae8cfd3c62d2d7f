package sk.bradetix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE heart-rate strap (advertises service 0x180D, notifies 0x2A37) or a
 * cycling speed and cadence sensor (0x1816, notifies 0x2A5B), each with the battery service
 * (0x180F, 0x2A19), as the phone's Bluetooth stack would present them: through Robolectric's
 * ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice and ShadowBluetoothGatt.
 * Once in range it advertises to scans; a GATT connection opens after a short delay, offers its
 * services, and once the client has written the CCCD it notifies the values it is given every
 * second on the main looper (app time).
 */
public final class BleSensor {
    static final UUID HR = uuid(0x180D), HR_VALUE = uuid(0x2A37), CSC = uuid(0x1816), CSC_VALUE = uuid(0x2A5B);
    static final UUID BAT = uuid(0x180F), BAT_VALUE = uuid(0x2A19), CCCD = uuid(0x2902);

    public final String address;
    public final String name;
    public final boolean cadence;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<BluetoothGatt> links = new ArrayList<>();
    final List<BluetoothGattCharacteristic> levels = new ArrayList<>();
    int bpm, rpm, wheelRpm = -1, battery = 87, rssi = -58;
    // Cumulative CSC counters: revolutions and the time of the last one in 1/1024 s.
    double crankRevs, wheelRevs;
    double crankTime, wheelTime;
    long lastStep;
    boolean streaming;

    BleSensor(String address, String name, boolean cadence) {
        this.address = address.toUpperCase(Locale.ROOT);
        this.name = name;
        this.cadence = cadence;
    }

    /** A heart-rate strap showing bpm; call inRange(context) to switch it on. */
    public static BleSensor strap(String address, String name, int bpm) {
        BleSensor sensor = new BleSensor(address, name, false);
        sensor.bpm = bpm;
        return sensor;
    }

    /** A crank cadence sensor turning at rpm; call inRange(context) to switch it on. */
    public static BleSensor cadence(String address, String name, int rpm) {
        BleSensor sensor = new BleSensor(address, name, true);
        sensor.rpm = rpm;
        return sensor;
    }

    public BleSensor bpm(int value) { bpm = value; return this; }
    public BleSensor rpm(int value) { rpm = value; return this; }
    /** Adds wheel revolutions (flags bit 0) to the CSC notifications. */
    public BleSensor wheelRpm(int value) { wheelRpm = value; return this; }
    public BleSensor battery(int percent) {
        battery = percent;
        for (BluetoothGattCharacteristic level : levels) level.setValue(new byte[]{(byte) percent});
        return this;
    }
    public BleSensor rssi(int dbm) {
        rssi = dbm;
        for (BluetoothGatt gatt : links) shadowOf(gatt).setRssi(dbm);
        return this;
    }

    /**
     * Switches the sensor on near the phone: Bluetooth is on, the device advertises to the
     * current and later scans and accepts GATT connections.
     */
    public BleSensor inRange(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        if (!adapter.isEnabled()) shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        // Scans already running hear the advertisement too, if their filters let it through.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) if (filter.matches(result)) return true;
        return false;
    }

    // Flags, the complete list of 16-bit service ids and the complete local name.
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(ScanRecord.DATA_TYPE_FLAGS); out.write(0x06);
        int service = cadence ? 0x1816 : 0x180D;
        out.write(3); out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE); out.write(service & 0xff); out.write(service >> 8);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(text.length + 1); out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE); out.write(text, 0, text.length);
        return out.toByteArray();
    }

    // A new GATT client handle: its services are set up, and the link comes up 300 ms later.
    void connecting(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = new BluetoothGattService(cadence ? CSC : HR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(cadence ? CSC_VALUE : HR_VALUE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        value.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        main.addCharacteristic(value);
        BluetoothGattService batteryService = new BluetoothGattService(BAT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BAT_VALUE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) battery});
        levels.add(level);
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(value);
        shadow.allowCharacteristicNotification(level);
        shadow.setRssi(rssi);
        links.add(gatt);
        handler.postDelayed(() -> {
            if (!shadow.isClosed()) shadow.notifyConnection(address);
        }, 300);
        if (!streaming) {
            streaming = true;
            lastStep = SystemClock.elapsedRealtime();
            handler.postDelayed(this::stream, 1_000);
        }
    }

    // Once a second each open link whose CCCD enables notifications gets the current value.
    void stream() {
        long now = SystemClock.elapsedRealtime();
        advance(now - lastStep);
        lastStep = now;
        links.removeIf(gatt -> shadowOf(gatt).isClosed());
        for (BluetoothGatt gatt : new ArrayList<>(links)) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = gatt.getService(cadence ? CSC : HR);
            BluetoothGattCharacteristic value = service == null ? null : service.getCharacteristic(cadence ? CSC_VALUE : HR_VALUE);
            byte[] cccd = value == null ? null : value.getDescriptor(CCCD).getValue();
            if (!shadow.isConnected() || cccd == null || cccd.length == 0 || (cccd[0] & 1) == 0) continue;
            byte[] packet = cadence ? cscPacket(wheelRpm >= 0, (long) wheelRevs, (int) Math.round(wheelTime), (int) crankRevs, (int) Math.round(crankTime))
                    : hrPacket(bpm);
            value.setValue(packet);
            shadow.getGattCallback().onCharacteristicChanged(gatt, value, packet);
        }
        if (links.isEmpty()) streaming = false;
        else handler.postDelayed(this::stream, 1_000);
    }

    // Turns the counters by elapsed ms; the event time is that of the last whole revolution.
    void advance(long ms) {
        if (rpm > 0) {
            double before = Math.floor(crankRevs);
            crankRevs += rpm * ms / 60_000.0;
            if (Math.floor(crankRevs) > before) crankTime += (Math.floor(crankRevs) - before) * 61_440.0 / rpm;
        }
        if (wheelRpm > 0) {
            double before = Math.floor(wheelRevs);
            wheelRevs += wheelRpm * ms / 60_000.0;
            if (Math.floor(wheelRevs) > before) wheelTime += (Math.floor(wheelRevs) - before) * 61_440.0 / wheelRpm;
        }
    }

    /**
     * A Heart Rate Measurement value (0x2A37): sensor contact supported and detected, an 8-bit (or
     * from 256 a 16-bit) bpm, and one RR interval in 1/1024 s that agrees with it (none at 0 bpm).
     */
    public static byte[] hrPacket(int bpm) {
        if (bpm <= 0) return new byte[]{0x06, 0};
        int rr = Math.round(61_440f / bpm);
        if (bpm > 255) return new byte[]{0x17, (byte) bpm, (byte) (bpm >> 8), (byte) rr, (byte) (rr >> 8)};
        return new byte[]{0x16, (byte) bpm, (byte) rr, (byte) (rr >> 8)};
    }

    /**
     * A CSC Measurement value (0x2A5B): flags, then with wheel data the cumulative wheel
     * revolutions (uint32) and last wheel event time (uint16, 1/1024 s), then the cumulative crank
     * revolutions (uint16) and last crank event time (uint16, 1/1024 s).
     */
    public static byte[] cscPacket(boolean wheel, long wheelRevs, int wheelTime, int crankRevs, int crankTime) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wheel ? 0x03 : 0x02);
        if (wheel) {
            for (int i = 0; i < 4; i++) out.write((int) (wheelRevs >> (8 * i)) & 0xff);
            out.write(wheelTime & 0xff); out.write((wheelTime >> 8) & 0xff);
        }
        out.write(crankRevs & 0xff); out.write((crankRevs >> 8) & 0xff);
        out.write(crankTime & 0xff); out.write((crankTime >> 8) & 0xff);
        return out.toByteArray();
    }

    static UUID uuid(int shortId) {
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }
}
