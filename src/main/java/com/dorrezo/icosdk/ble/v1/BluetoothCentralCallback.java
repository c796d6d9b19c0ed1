/*
 * Abstract base whose six event methods all have empty bodies, so a subclass overrides only the
 * discovery, connection, scan, or adapter events it needs and ignores the rest.
 */
package com.dorrezo.icosdk.ble.v1;

import android.bluetooth.le.ScanResult;

abstract class BluetoothCentralCallback {

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onScanFailed(int status) {
    }

    public void onBluetoothAdapterStateChanged(int state) {
    }
}
