package com.dorrezo.icosdk.ble.v2;

import java.util.List;
import java.util.UUID;

/**
 * Represents the commands that can be executed on the ECOSS. So far, it is just
 * a wrapper for the RxAndroidBle library.
 */
interface BLECommand {


    /**
     * The interface for an operation callback.
     * @param <T> the type of the response
     */
    interface OperationCallback<T> {
        /**
         * May throw InterruptedException, so callers of the callback must either handle it or pass
         * it on.
         */
        void operation(T response) throws InterruptedException;
    }

    /**
     * Reads the value of a characteristic by its {@code uuid}
     * @param uuid The UUID of the characteristic
     * @param callback The callback
     */
    void read(UUID uuid, OperationCallback<byte[]> callback);


    /**
     * Reads many characteristics into byte arrays
     * @param uuids The list of UUIDs of the characteristics
     * @param callback The callback
     */
    void readMany(List<UUID> uuids, OperationCallback<List<byte[]>> callback);

    /**
     * Scans for a list of devices by name, then connects to the first one that is
     * discovered.
     * @param names an array of device names
     * @param callback The relayed message for the result of the connect operation.
     */
    void scanThenConnect(String[] names, OperationCallback<Integer> callback);

    /**
     * Stops BLE scan.
     */
    void stopScan();

    /**
     * Starts BLE notification on a UUID.
     * @param uuid the UUID of the characteristic
     * @param callback the callback
     */
    void startNotify(UUID uuid, OperationCallback<byte[]> callback);

    /**
     * Start a single notification on a UUID {@code Characteristic}
     * @param uuid the UUID to check
     * @param callback The relayed operation to execute when completed
     */
    void takeSingleNotification(UUID uuid, OperationCallback<byte[]> callback);

    /**
     * Write without a characteristic response.
     * @param uuid the UUID of the {@code Characteristic}
     * @param data the data to write
     * @param callback the callback
     */
    void writeWithoutResponse(UUID uuid, byte[] data, OperationCallback<Boolean> callback);

    /**
     * Writes data and waits for a response
     * @param uuid the UUID of the {@code Characteristic}
     * @param data The data to write
     * @param callback The relayed operation to execute when completed
     */
    void write(UUID uuid, byte[] data, OperationCallback<Boolean> callback);

    /**
     * Updates the MTU of the connection
     * @param mtu maximum transmission unit
     * @param callback the relayed operation to execute when completed
     */
    void updateMtu(int mtu, OperationCallback<Boolean> callback);

    /**
     * Checks whether a characteristic exists.
     * @param uuid the UUID of the {@code Characteristic}
     * @param callback The relayed operation to execute when completed
     */
    void characteristicExists(UUID uuid, OperationCallback<Boolean> callback);

    /**
     * Returns whether the connection was established.
     */
    boolean isConnected();

    /**
     * Returns whether a connection was spawned but waiting for successful connection.
     */
    boolean isConnecting();

    /**
     * Returns whether the device is disconnecting.
     */
    boolean isDisconnecting();

    /**
     * May return a device name even while no connection is open.
     */
    String getConnectedDeviceName();

    /**
     * Closes the connection
     */
    void disconnect();

    /**
     * Returns whether a scan is in progress.
     */
    boolean isScanning();
}
