/*
 * Finds and connects Bluetooth LE heart-rate or cadence sensors for an Android activity and passes
 * their notifications, battery level and signal strength to a Listener. Scan and GATT callbacks
 * arrive off the main thread and are re-posted to a main-looper handler before any field is read
 * or changed. Connections share one slot: next() opens one queued Link at a time, and that link
 * holds the slot until subscribed() or fail() releases it. Delayed tasks and callbacks check the
 * scan callback's identity or Link.owns(), so work from a replaced scan or a closed GATT is
 * dropped. Once close() has run, no further scans or connections start.
 */
package sk.bradetix.app;

import android.Manifest;
import android.app.Activity;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Sensors {
    /**
     * Service and characteristic ids. HR or CSC picks what a link subscribes to, BAT_VALUE is
     * polled, and CCCD is the descriptor written to switch notifications on.
     */
    static final UUID HR = uuid(0x180D);
    static final UUID CSC = uuid(0x1816);
    static final UUID HR_VALUE = uuid(0x2A37);
    static final UUID CSC_VALUE = uuid(0x2A5B);
    static final UUID BAT = uuid(0x180F);
    static final UUID BAT_VALUE = uuid(0x2A19);
    static final UUID CCCD = uuid(0x2902);

    // Expands a 16-bit Bluetooth SIG id onto the Bluetooth base UUID.
    static UUID uuid(int shortId) {
        // For example, 0x180D formats as 0000180d-0000-1000-8000-00805f9b34fb; %04x pads to four
        // lowercase hex digits.
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /**
     * Every result carries the caller's key string. allowConnection lets the caller veto a connect
     * before any state changes, and by default it allows every connection.
     */
    interface Listener {
        void scanResults(List<Found> devices);
        void state(String key, boolean ready, String message);
        void measurement(String key, byte[] value);
        void telemetry(String key, Integer battery, Integer rssi);
        void message(String text);
        default boolean allowConnection(String key, String address) { return true; }
    }

    /**
     * One scan hit. The name comes from the advertisement record, then device.getName(), then a
     * fixed default label.
     */
    static final class Found {
        final String name;
        final String address;
        final int rssi;

        Found(BluetoothDevice device, String scanName, int rssi) {
            this(device.getAddress(), scanName != null ? scanName : device.getName(), rssi);
        }

        Found(String address, String name, int rssi) {
            this.address = address;
            this.name = name == null ? "BLE senzor" : name;
            this.rssi = rssi;
        }

        @Override public String toString() {
            return name + "  •  " + rssi + " dBm\n" + address;
        }
    }

    final Activity activity;
    final Listener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A Link is live only while links.get(key) returns that same object; replaced links remain in
     * memory but fail every owns() check.
     */
    final Map<String, Link> links = new LinkedHashMap<>();
    /**
     * Links waiting for the connect slot. Entries can be stale, and next() filters them out.
     */
    final ArrayDeque<Link> queue = new ArrayDeque<>();
    /**
     * Keyed by address, so repeated advertisements from one device update its entry in place and
     * keep its original position.
     */
    final Map<String, Found> found = new LinkedHashMap<>();
    BluetoothLeScanner scanner;
    ScanCallback scanning;
    /**
     * The single link whose connection is in progress, or null when the slot is free.
     */
    Link connecting;
    /**
     * Only close() sets this, and nothing resets it.
     */
    boolean closed;

    Sensors(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * On API 31 and above both scan and connect permissions are required; older versions need fine
     * location instead.
     */
    boolean permission() {
        if (Build.VERSION.SDK_INT >= 31) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            // Both branches use request code 41, which the activity receives in its permission
            // result.
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 41);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 41);
        }
    }

    BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    void scan(boolean cadence) { scan(cadence, false); }

    /**
     * Any earlier scan is stopped first so its callback no longer matches `scanning` and its
     * pending results are discarded. The list is cleared and an empty result is published before
     * the permission check, so the shown list empties even when no scan can start.
     */
    void scan(boolean cadence, boolean anyDevice) {
        stopScan();
        if (closed) return;
        found.clear();
        listener.scanResults(new ArrayList<>());
        if (!permission()) {
            listener.message("Povoľ prístup k snímačom v okne Androidu.");
            requestPermission();
            return;
        }
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) {
                listener.message("Zapni Bluetooth a skús hľadanie znova.");
                return;
            }
            // Below API 31 the code will not scan while device location is off. API 28 and above
            // check the global location switch; older versions accept either the GPS or the
            // network provider.
            if (Build.VERSION.SDK_INT < 31) {
                LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                boolean enabled = location != null && (Build.VERSION.SDK_INT >= 28
                        ? location.isLocationEnabled()
                        : location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                if (!enabled) {
                    listener.message("Pre hľadanie snímačov na tomto Androide zapni aj polohu zariadenia.");
                    return;
                }
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                listener.message("BLE skener nedostupný.");
                return;
            }
            scanning = newScanCallback();
            // Captured so that the timeout below stops only this scan; if a newer scan has
            // replaced it, the identity test fails and nothing happens.
            ScanCallback callback = scanning;
            // With anyDevice the filter list is null, so every advertiser is reported; otherwise
            // only devices advertising the CSC or HR service are reported.
            ScanFilter filter = anyDevice ? null : new ScanFilter.Builder().setServiceUuid(new ParcelUuid(cadence ? CSC : HR)).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(anyDevice ? null : Collections.singletonList(filter), settings, scanning);
            listener.message(anyDevice
                    ? "Hľadám aj ďalšie BLE zariadenia. Vyber iba svoj snímač."
                    : cadence ? "Hľadám kadenciometer • roztoč pedále" : "Hľadám tepový snímač • zapni ho a nasaď");
            // Ends the scan after 15 s and reports whether anything was found.
            handler.postDelayed(() -> {
                if (scanning == callback) {
                    stopScan();
                    listener.message(found.isEmpty() ? "Nič som nenašiel. Zapni snímač alebo skús Ďalšie BLE." : "Hľadanie skončilo. Vyber svoj snímač zo zoznamu.");
                }
            }, 15_000);
        } catch (SecurityException | IllegalStateException e) {
            listener.message("Bluetooth nie je dostupný: " + e.getMessage());
            stopScan();
        }
    }

    ScanCallback newScanCallback() {
        return new ScanCallback() {
            // Each result is posted to the main thread and ignored once this callback is no longer
            // the active scan or the instance is closed.
            @Override public void onScanResult(int callbackType, ScanResult result) {
                ScanCallback callback = this;
                handler.post(() -> {
                    if (closed || scanning != callback) return;
                    try {
                        // device.getName() inside Found can throw SecurityException if permission
                        // is revoked, which the catch below turns into a message.
                        String scanName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                        Found candidate = new Found(result.getDevice(), scanName, result.getRssi());
                        found.put(candidate.address, candidate);
                        // Publishes a fresh copy, so the listener never holds the live map's
                        // values.
                        listener.scanResults(new ArrayList<>(found.values()));
                    } catch (SecurityException e) {
                        listener.message("Bluetooth oprávnenie bolo odobrané.");
                    }
                });
            }
            @Override public void onScanFailed(int errorCode) {
                ScanCallback callback = this;
                handler.post(() -> {
                    if (closed || scanning != callback) return;
                    stopScan();
                    listener.message("Hľadanie zlyhalo (" + errorCode + "). Počkaj chvíľu a skús znova.");
                });
            }
        };
    }

    /**
     * Can be called more than once. Clearing both fields makes later posts from the old callback
     * fail their identity check.
     */
    void stopScan() {
        if (scanner != null && scanning != null) {
            try { scanner.stopScan(scanning); } catch (SecurityException | IllegalStateException ignored) {}
        }
        scanning = null;
        scanner = null;
    }

    /**
     * Refuses an address that another key already uses, compared case-insensitively. Reconnecting
     * the same key goes through remove(key), which closes the old link and frees its slot before a
     * new Link object is queued, so the old link's timers and callbacks fail owns().
     */
    void connect(String key, String address, boolean cadence) {
        if (closed || !listener.allowConnection(key, address)) return;
        if (!permission()) {
            listener.message("Najprv povoľ Bluetooth a opakuj pripojenie.");
            requestPermission();
            return;
        }
        for (Link other : links.values()) {
            if (!other.key.equals(key) && other.address.equalsIgnoreCase(address)) {
                listener.message("Tento senzor už používa iný účastník.");
                return;
            }
        }
        remove(key);
        Link link = new Link(key, address, cadence);
        links.put(key, link);
        queue.add(link);
        listener.state(key, false, "Čaká na pripojenie");
        next();
    }

    /**
     * Skips queue entries that were replaced under their key or already have a GATT. Only one link
     * is opened per call; if open() fails at once, fail() frees the slot and schedules the next
     * attempt.
     */
    void next() {
        if (closed || connecting != null) return;
        while (!queue.isEmpty()) {
            Link link = queue.removeFirst();
            if (links.get(link.key) == link && link.gatt == null) {
                connecting = link;
                link.open();
                return;
            }
        }
    }

    void releaseSlot(Link link) {
        if (connecting == link) {
            connecting = null;
            // Waits 350 ms before starting the next queued link, instead of opening it inside the
            // current callback.
            handler.postDelayed(this::next, 350);
        }
    }

    /**
     * The link is removed from the map first, so owns() is already false for any callback still
     * queued for it; then its GATT is closed and its slot freed.
     */
    void remove(String key) {
        Link link = links.remove(key);
        if (link == null) return;
        queue.remove(link);
        link.closeGatt();
        releaseSlot(link);
        listener.state(key, false, "Odpojený");
    }

    void disconnectAll() {
        stopScan();
        // Iterates over a copy of the keys because remove() changes the map.
        for (String key : new ArrayList<>(links.keySet())) remove(key);
        queue.clear();
    }

    /**
     * closed is set first, so any next() that runs returns at once; removing every handler message
     * also cancels pending timeouts, retries and polls.
     */
    void close() {
        closed = true;
        disconnectAll();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One sensor connection. operation is 0 when idle, 1 while a battery read is pending and 2
     * while an RSSI read is pending; only one read runs at a time.
     */
    final class Link {
        final String key;
        final String address;
        final boolean cadence;
        BluetoothGatt gatt;
        boolean ready;
        int operation;
        int retries;
        Integer rssi;
        Integer battery;

        Link(String key, String address, boolean cadence) {
            this.key = key;
            this.address = address;
            this.cadence = cadence;
        }

        /**
         * Guard used by every callback and timer: the instance is open, this GATT is still the
         * link's current one, and the link is still registered under its key.
         */
        boolean owns(BluetoothGatt candidate) {
            return !closed && candidate != null && gatt == candidate && links.get(key) == this;
        }

        void open() {
            try {
                BluetoothAdapter adapter = adapter();
                if (adapter == null || !adapter.isEnabled()) {
                    fail("Bluetooth je vypnutý");
                    return;
                }
                listener.state(key, false, "Pripájam…");
                // Direct connection (autoConnect false) over LE transport, with events delivered
                // to this link's callback field.
                gatt = adapter.getRemoteDevice(address).connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE);
                BluetoothGatt activeGatt = gatt;
                if (gatt == null) {
                    fail("Spojenie sa nevytvorilo");
                    return;
                }
                // Fails the link if it is not subscribed within 15 s. The captured GATT keeps an
                // old timer from failing a later reconnection of the same link.
                handler.postDelayed(() -> {
                    if (owns(activeGatt) && !ready) fail("Čas pripojenia vypršal");
                }, 15_000);
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                fail("Pripojenie nedostupné");
            }
        }

        /**
         * Fields are cleared before disconnect and close, so owns() is false for anything still
         * queued for the old GATT.
         */
        void closeGatt() {
            BluetoothGatt old = gatt;
            gatt = null;
            ready = false;
            operation = 0;
            rssi = null;
            battery = null;
            if (old != null) {
                try { old.disconnect(); } catch (SecurityException ignored) {}
                try { old.close(); } catch (SecurityException ignored) {}
            }
        }

        /**
         * The slot is released even for a link that was already removed. Retry trace: the first
         * failure (retries 0) shows the retry suffix and requeues after 2 s, the second requeues
         * after 4 s, and the third (retries 2) shows the reconnect suffix and increments to 3,
         * which schedules nothing.
         */
        void fail(String reason) {
            closeGatt();
            releaseSlot(this);
            if (closed || links.get(key) != this) return;
            listener.state(key, false, reason + (retries < 2 ? " • opakujem" : " • pripoj znova"));
            if (++retries <= 2) {
                handler.postDelayed(() -> {
                    if (!closed && links.get(key) == this && gatt == null) {
                        queue.add(this);
                        next();
                    }
                }, 2_000L * retries);
            }
        }

        /**
         * Marks the link ready and resets its retry count. It then frees the slot so the next
         * queued sensor can connect, and starts polling.
         */
        void subscribed() {
            ready = true;
            retries = 0;
            listener.state(key, true, "Pripojený • čakám na údaje");
            releaseSlot(this);
            poll();
        }

        /**
         * Each cycle reads battery and then RSSI, then waits 15 s. operation is set to 1 before
         * the read; if the characteristic is missing or the read does not start, the cycle skips
         * to RSSI. The 4 s watchdog resets a read that never reports back and goes straight to the
         * next cycle.
         */
        void poll() {
            BluetoothGatt active = gatt;
            if (!owns(active) || !ready || operation != 0) return;
            try {
                BluetoothGattService service = active.getService(BAT);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BAT_VALUE);
                operation = 1;
                if (characteristic == null || !active.readCharacteristic(characteristic)) readRssi();
                else handler.postDelayed(() -> {
                    if (owns(active) && operation == 1) { operation = 0; schedulePoll(active); }
                }, 4_000);
            } catch (SecurityException e) {
                fail("Bluetooth oprávnenie bolo odobrané");
            }
        }

        void readRssi() {
            BluetoothGatt active = gatt;
            if (!owns(active)) return;
            try {
                operation = 2;
                // If the RSSI read cannot start, the cycle ends here and the next one is
                // scheduled.
                if (!active.readRemoteRssi()) { operation = 0; schedulePoll(active); }
                else handler.postDelayed(() -> {
                    if (owns(active) && operation == 2) { operation = 0; schedulePoll(active); }
                }, 4_000);
            } catch (SecurityException e) {
                fail("Bluetooth oprávnenie bolo odobrané");
            }
        }

        /**
         * Tied to the given GATT, so a reconnection does not inherit the old polling loop.
         */
        void schedulePoll(BluetoothGatt active) {
            handler.postDelayed(() -> {
                if (owns(active)) poll();
            }, 15_000);
        }

        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt active, int status, int newState) {
                handler.post(() -> {
                    if (!owns(active)) return;
                    try {
                        // Service discovery starts only on a successful connect. Any disconnect or
                        // error status fails the link, and other state changes are ignored.
                        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                            if (!active.discoverServices()) fail("Služby sa nedajú načítať");
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                            fail("Odpojený (" + status + ")");
                        }
                    } catch (SecurityException e) {
                        fail("Chýba Bluetooth oprávnenie");
                    }
                });
            }

            @Override public void onServicesDiscovered(BluetoothGatt active, int status) {
                handler.post(() -> {
                    if (!owns(active)) return;
                    try {
                        // The cadence flag chooses the service. The link needs the value
                        // characteristic and its CCCD descriptor; setCharacteristicNotification
                        // turns on local delivery, and the descriptor write asks the sensor to
                        // send notifications.
                        BluetoothGattService service = active.getService(cadence ? CSC : HR);
                        BluetoothGattCharacteristic value = service == null ? null : service.getCharacteristic(cadence ? CSC_VALUE : HR_VALUE);
                        BluetoothGattDescriptor descriptor = value == null ? null : value.getDescriptor(CCCD);
                        if (status != BluetoothGatt.GATT_SUCCESS || value == null || descriptor == null || !active.setCharacteristicNotification(value, true)) {
                            fail("Senzor nemá požadovanú BLE službu");
                            return;
                        }
                        boolean writeStarted;
                        // From API 33 writeDescriptor takes the value and returns a status code;
                        // earlier versions take the value set on the descriptor and return a
                        // boolean.
                        if (Build.VERSION.SDK_INT >= 33) {
                            writeStarted = active.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
                        } else {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            writeStarted = active.writeDescriptor(descriptor);
                        }
                        if (!writeStarted) fail("Notifikácie sa nepodarilo zapnúť");
                    } catch (SecurityException e) {
                        fail("Chýba Bluetooth oprávnenie");
                    }
                });
            }

            @Override public void onDescriptorWrite(BluetoothGatt active, BluetoothGattDescriptor descriptor, int status) {
                handler.post(() -> {
                    // Only a CCCD write counts; success finishes the handshake through
                    // subscribed().
                    if (!owns(active) || !CCCD.equals(descriptor.getUuid())) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) fail("Senzor odmietol notifikácie");
                    else subscribed();
                });
            }

            @Override public void onCharacteristicChanged(BluetoothGatt active, BluetoothGattCharacteristic characteristic, byte[] value) {
                // The bytes and UUID are taken on the binder thread, so the posted task does not
                // read the characteristic after the callback returns.
                byte[] copy = value.clone();
                UUID uuid = characteristic.getUuid();
                handler.post(() -> changed(active, uuid, copy));
            }

            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicChanged(BluetoothGatt active, BluetoothGattCharacteristic characteristic) {
                // Below API 33 the older callback forwards to the newer signature, and the SDK
                // check keeps a single delivery path for each notification.
                if (Build.VERSION.SDK_INT < 33 && characteristic.getValue() != null) onCharacteristicChanged(active, characteristic, characteristic.getValue());
            }

            @Override public void onCharacteristicRead(BluetoothGatt active, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                byte[] copy = value == null ? null : value.clone();
                UUID uuid = characteristic.getUuid();
                handler.post(() -> batteryRead(active, uuid, copy, status));
            }

            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicRead(BluetoothGatt active, BluetoothGattCharacteristic characteristic, int status) {
                // The value may be null here; batteryRead checks for that.
                if (Build.VERSION.SDK_INT < 33) onCharacteristicRead(active, characteristic, characteristic.getValue(), status);
            }

            @Override public void onReadRemoteRssi(BluetoothGatt active, int value, int status) {
                handler.post(() -> {
                    // Accepted only while an RSSI read is pending. On failure the last RSSI is
                    // kept but still reported, and the cycle moves on.
                    if (!owns(active) || operation != 2) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) rssi = value;
                    listener.telemetry(key, battery, rssi);
                    operation = 0;
                    schedulePoll(active);
                });
            }
        };

        void changed(BluetoothGatt active, UUID uuid, byte[] value) {
            // Notifications are dropped until the link is ready, and so is any characteristic
            // other than the one this link subscribed to.
            if (!owns(active) || !ready || !(cadence ? CSC_VALUE : HR_VALUE).equals(uuid)) return;
            listener.measurement(key, value);
        }

        void batteryRead(BluetoothGatt active, UUID uuid, byte[] value, int status) {
            if (!owns(active) || operation != 1 || !BAT_VALUE.equals(uuid)) return;
            // Only a first byte from 0 to 100, read as unsigned, is accepted. For example 0x55
            // gives 85, while 0xC8 gives 200 and is rejected, leaving the previous battery value.
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0 && (value[0] & 0xff) <= 100) {
                battery = value[0] & 0xff;
            }
            listener.telemetry(key, battery, rssi);
            // The RSSI read follows whether or not the battery read succeeded.
            readRssi();
        }
    }
}
