/*
 * Handles the central side over the device's adapter: readiness checks, a name-filtered
 * low-latency LE scan with a timeout, and connecting peripherals. Scan results are posted to the
 * handler and mapped to one BluetoothPeripheral per device address, kept in a map, before they go
 * to the BluetoothCentralCallback. The scanning flag is set when a scan starts and is cleared by
 * stopScan, by the timeout or by onScanFailed; results that reach the handler after it is cleared
 * are dropped.
 */
package com.dorrezo.icosdk.ble.v1;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for the sensor and connects to it over the device's Bluetooth adapter. Every callback runs
 * on the handler given here.
 */
class BluetoothCentral {
    private static final String TAG = BluetoothCentral.class.getSimpleName();
    /**
     * How long the discovery started by startPairingPopupHack runs before it is cancelled.
     */
    private static final long PAIRING_POPUP_HACK_MILLIS = 1000;

    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();

    private final Runnable scanTimeout = this::stopScan;

    BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null and the readiness checks report false;
        // startPairingPopupHack and scanForPeripheralsWithNames use it without a null check, so
        // they presume a supported adapter.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBleSupported() {
        return bluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * From API 31 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; before it,
     * scanning needs fine location.
     */
    public boolean permissionsGranted() {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // A single missing permission makes the result false.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isBleReady() {
        // Short-circuits, so permissions are checked only when an adapter exists and is enabled.
        return isBleSupported() && isBluetoothEnabled() && permissionsGranted();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A short classic discovery makes Android show a later bonding dialog in the foreground
     * instead of as a notification.
     */
    public void startPairingPopupHack() {
        // Cancellation is scheduled only if discovery actually started.
        if (bluetoothAdapter.startDiscovery()) {
            handler.postDelayed(bluetoothAdapter::cancelDiscovery, PAIRING_POPUP_HACK_MILLIS);
        }
    }

    /**
     * Each device advertising one of the names goes to onDiscoveredPeripheral; the scan stops by
     * itself after timeout milliseconds.
     */
    public void scanForPeripheralsWithNames(String[] names, long timeout) {
        // One filter per name, so a device matches if it advertises any of them; an empty names
        // array gives an empty filter list, which Android treats as no filtering.
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : names) {
            filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Stops any scan in progress and removes its pending timeout first, so a restart never
        // leaves two timeouts or an old scanner running.
        stopScan();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanning = true;
        // Posted before the scan starts; it calls stopScan when it fires, so for example a 5000 ms
        // timeout clears scanning five handler-seconds later.
        handler.postDelayed(scanTimeout, timeout);
        scanner.startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            // Uses the scanner saved at start, so the same callback is unregistered from the
            // scanner it was registered with.
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * A peripheral that is already connecting or connected is left as it is.
     */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        // Checks the peripheral's own state, so CONNECTING, CONNECTED and DISCONNECTING all skip
        // connect.
        if (peripheral.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            peripheral.connect(peripheralCallback);
        }
    }

    private BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        // Keyed by address: a device seen again, in this scan or a later one, maps to the same
        // peripheral with its state and queue.
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context, device, callback, handler);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> {
                // Checked on the handler thread because results may already be posted when
                // stopScan runs; those late ones are dropped.
                if (scanning) {
                    callback.onDiscoveredPeripheral(getPeripheral(result.getDevice()), result);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed with " + errorCode);
            handler.post(() -> {
                // Clears the timeout and the flag directly, without calling stopScan on the
                // scanner.
                handler.removeCallbacks(scanTimeout);
                scanning = false;
                callback.onScanFailed(errorCode);
            });
        }
    };
}
