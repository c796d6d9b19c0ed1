package com.dorrezo.icosdk.ble.v1;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Every callback is an empty default, so a subclass overrides only the events it cares about.
 */
abstract class BluetoothPeripheralCallback {

    /**
     * getCharacteristic finds characteristics only after this has run.
     */
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    /**
     * Answers both reads and notifications.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * value is the value that was written.
     */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * On a non-success status, isNotifying keeps its old answer.
     */
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }
}
