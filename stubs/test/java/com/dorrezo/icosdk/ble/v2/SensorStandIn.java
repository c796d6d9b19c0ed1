package com.dorrezo.icosdk.ble.v2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the CO breath sensor, a BLE peripheral that can't be had here, on Robolectric's
 * Bluetooth shadows. It advertises the name given, offers the sensor's GATT service with the
 * characteristics that the SDK uses, answers reads with the values that the caller sets, keeps
 * what is written, and pushes ppm notifications when told. It answers nothing of its own.
 */
public class SensorStandIn {
    public static final UUID SERVICE = UUIDConstants.COMPACT_SERVICE;
    public static final UUID PPM = UUIDConstants.PPM_CHARACTERISTIC;
    public static final UUID ON_OFF = UUIDConstants.ON_OFF_CHARACTERISTIC;
    public static final UUID BATTERY = UUIDConstants.BATTERY_CHARACTERISTIC;
    public static final UUID SERIAL = UUIDConstants.SERIAL_CHARACTERISTIC;
    public static final UUID FIRMWARE = UUIDConstants.FIRMWARE_VERSION_CHARACTERISTIC;
    public static final UUID USAGE = UUIDConstants.USAGES_COUNT_CHARACTERISTIC;
    public static final UUID ZEROING = UUIDConstants.ZEROING_CHARACTERISTIC;
    public static final UUID TEMPERATURE = UUIDConstants.TEMPERATURE_CHARACTERISTIC;
    private static final int GATT_ERROR = 133;
    private static final UUID CCC_DESCRIPTOR = UUIDConstants.uuidFromShortCode16("2902");

    private final String address;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;
    private boolean refusing;

    /** Advertises name at address: a BLE scan started after this finds it. */
    public SensorStandIn(String address, String name) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (UUID uuid : new UUID[]{PPM, ON_OFF, BATTERY, SERIAL, FIRMWARE, USAGE, ZEROING, TEMPERATURE}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
        }
        service.getCharacteristic(PPM).addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(service.getCharacteristic(PPM));
            // A real peripheral answers the connection request later, not inside connectGatt.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (refusing) {
                    shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt,
                            GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadowOf(newGatt).notifyConnection(address);
                }
            });
        });
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[nameBytes.length + 2];
        advertisement[0] = (byte) (nameBytes.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, advertisement, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime()));
    }

    /** Unsigned or signed 16-bit, little-endian, as the sensor sends it. */
    public void setInt16(UUID characteristic, int value) {
        set(characteristic, new byte[]{(byte) value, (byte) (value >> 8)});
    }

    public void setText(UUID characteristic, String value) {
        set(characteristic, value.getBytes(StandardCharsets.UTF_8));
    }

    public void setByte(UUID characteristic, int value) {
        set(characteristic, new byte[]{(byte) value});
    }

    /** What the sensor holds now: the value set, or the last one written. */
    public byte[] value(UUID characteristic) {
        return service.getCharacteristic(characteristic).getValue();
    }

    /** Sets the ppm and, when the app has notifications on, notifies it. */
    public void notifyPpm(int ppm) {
        setInt16(PPM, ppm);
        BluetoothGattCharacteristic c = service.getCharacteristic(PPM);
        // A real sensor notifies by itself while notifications are on. This one notifies only when
        // notifyPpm is called, so setInt16 on PPM changes only what a read returns.
        if (notifying()) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, c.getValue().clone());
        }
    }

    /** Connection attempts fail from now on, as with a sensor out of range. */
    public void refuseConnections() {
        refusing = true;
    }

    /** Whether the app has switched ppm notifications on, over a live link. */
    public boolean notifying() {
        byte[] ccc = service.getCharacteristic(PPM).getDescriptor(CCC_DESCRIPTOR).getValue();
        return gatt != null && shadowOf(gatt).isConnected() && ccc != null && ccc[0] != 0;
    }

    /** The sensor drops the link, as when it is switched off or out of range. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void set(UUID characteristic, byte[] value) {
        service.getCharacteristic(characteristic).setValue(value);
    }
}
