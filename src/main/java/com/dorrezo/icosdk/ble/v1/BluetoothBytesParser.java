package com.dorrezo.icosdk.ble.v1;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;

/**
 * Reads the values that the sensor sends: 16-bit integers little-endian, as BLE sends them, and
 * text.
 */
class BluetoothBytesParser {

    private final byte[] value;

    public BluetoothBytesParser(byte[] value) {
        this.value = value;
    }

    /**
     * FORMAT_SINT16 reads a signed value; FORMAT_UINT16 an unsigned one.
     */
    public Integer getIntValue(int formatType, int offset) {
        // Little-endian, so bytes 0xfb 0xff give raw 0xfffb = 65531. The array needs at least
        // offset + 2 bytes.
        int raw = (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
        if (formatType == BluetoothGattCharacteristic.FORMAT_SINT16) {
            // The cast to short keeps the sign, so 65531 reads as -5.
            return (int) (short) raw;
        }
        return raw;
    }

    public String getStringValue(int offset) {
        // Takes everything from offset to the end of the array.
        return new String(value, offset, value.length - offset, StandardCharsets.UTF_8);
    }

    public static String bytes2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so {0x0a, -1} gives "0aff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
