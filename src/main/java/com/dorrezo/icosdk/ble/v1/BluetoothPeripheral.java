/*
 * Drives one GATT connection: connect opens it, onConnectionStateChange tracks the state and
 * starts service discovery, and reads, writes and notification switches go through a command
 * queue. enqueue posts each command to the handler, and nextCommand starts the head only when no
 * command is busy. The matching GATT callback, posted back to the handler, reports to the
 * BluetoothPeripheralCallback and calls completedCommand, which starts the next command. A command
 * that cannot start is completed at once so the queue keeps moving. On a disconnect or a failed
 * connection the queue, the busy flag and the notifying set are reset and the GATT client is
 * closed.
 */
package com.dorrezo.icosdk.ble.v1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * One remote sensor over GATT. Android runs one GATT operation at a time, so reads, writes and
 * notification switches are queued, and each starts when the previous one has answered. Every
 * callback runs on the handler that the central was given.
 */
class BluetoothPeripheral {
    private static final String TAG = BluetoothPeripheral.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns a
     * characteristic's notifications on or off.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentralCallback centralCallback;
    private final Handler handler;
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    /**
     * Starts as STATE_DISCONNECTED, the only state in which BluetoothCentral calls connect.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * The running command stays at the head until completedCommand removes it.
     */
    private final LinkedList<Runnable> commandQueue = new LinkedList<>();
    private boolean commandBusy;
    /**
     * Last bytes written, kept so onCharacteristicWrite can report them; since only one command
     * runs at a time, they belong to the write being answered.
     */
    private byte[] writtenValue;
    /**
     * Characteristics whose descriptor write succeeded with a non-zero first byte.
     */
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

    BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralCallback centralCallback, Handler handler) {
        this.context = context;
        this.device = device;
        this.centralCallback = centralCallback;
        this.handler = handler;
    }

    void connect(BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
        state = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps dual-mode devices
        // on LE.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public String getName() {
        return device.getName();
    }

    /**
     * One of BluetoothProfile.STATE_*.
     */
    public int getState() {
        return state;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Null before connect, when the service or characteristic is absent, or before discovery
        // has filled in the services.
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        enqueue(() -> gatt.readCharacteristic(characteristic));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        // Copied at once, so later changes to the caller's array do not change what is queued.
        byte[] copy = value.clone();
        enqueue(() -> {
            // Set when the write starts, not when it is queued, so queued writes do not overwrite
            // the value of the write in flight.
            writtenValue = copy;
            characteristic.setWriteType(writeType);
            characteristic.setValue(copy);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    /**
     * Switches notifications locally and writes the 0x2902 descriptor on the sensor.
     */
    public void setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        enqueue(() -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            // Without the descriptor, or if the local switch fails, the command reports false and
            // enqueue completes it straight away.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        });
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic);
    }

    public void cancelConnection() {
        if (gatt != null) {
            // onConnectionStateChange then sees DISCONNECTING rather than CONNECTING and reports a
            // disconnect, not a failed connection.
            state = BluetoothProfile.STATE_DISCONNECTING;
            gatt.disconnect();
        }
    }

    private interface Command {
        boolean start();
    }

    private void enqueue(Command command) {
        // Posting keeps every queue change on the handler thread, whichever thread the caller is
        // on.
        handler.post(() -> {
            commandQueue.add(() -> {
                // Checked when the command reaches the head, not when it is queued: a command
                // queued before the link is up fails as soon as it runs.
                if (gatt == null || state != BluetoothProfile.STATE_CONNECTED || !command.start()) {
                    Log.e(TAG, "GATT operation could not start");
                    // Completes straight away because no GATT callback will follow a command that
                    // did not start.
                    completedCommand();
                }
            });
            nextCommand();
        });
    }

    private void nextCommand() {
        if (!commandBusy && !commandQueue.isEmpty()) {
            commandBusy = true;
            // peek, not poll: the running command is removed only in completedCommand.
            commandQueue.peek().run();
        }
    }

    private void completedCommand() {
        commandBusy = false;
        commandQueue.poll();
        nextCommand();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    state = BluetoothProfile.STATE_CONNECTED;
                    centralCallback.onConnectedPeripheral(BluetoothPeripheral.this);
                    g.discoverServices();
                } else if (state != BluetoothProfile.STATE_DISCONNECTED) {
                    // A drop while CONNECTING counts as a failed connection, for example a refused
                    // link; a drop from CONNECTED or DISCONNECTING is a disconnect.
                    boolean failed = state == BluetoothProfile.STATE_CONNECTING;
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    commandQueue.clear();
                    commandBusy = false;
                    notifying.clear();
                    // Closing releases this GATT client; a later connect makes a new one through
                    // connectGatt.
                    g.close();
                    if (failed) {
                        centralCallback.onConnectionFailed(BluetoothPeripheral.this, status);
                    } else {
                        centralCallback.onDisconnectedPeripheral(BluetoothPeripheral.this, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // A failed discovery is not reported at all.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onServicesDiscovered(BluetoothPeripheral.this);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, status);
                // A read answer ends the running command; notifications below do not, because they
                // are not queued.
                completedCommand();
            });
        }

        /**
         * Before API 33 Android answers here, with the value on the characteristic.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Clones the characteristic's shared value so the work posted to the handler sees the
            // bytes as they are now.
            onCharacteristicRead(g, characteristic, characteristic.getValue().clone(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue().clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // Reports writtenValue rather than the characteristic's current value.
                callback.onCharacteristicWrite(BluetoothPeripheral.this, writtenValue, characteristic, status);
                completedCommand();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // DISABLE_NOTIFICATION_VALUE starts with 0 and ENABLE_NOTIFICATION_VALUE with
                    // 1, so a zero first byte means notifications are off.
                    if (descriptor.getValue()[0] == 0) {
                        notifying.remove(characteristic);
                    } else {
                        notifying.add(characteristic);
                    }
                }
                // Reported whatever the status, so callers also learn of switches that failed.
                callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, status);
                completedCommand();
            });
        }
    };
}
