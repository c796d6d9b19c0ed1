/*
 * Holds the Bluetooth LE service and characteristic UUIDs that the manager passes to its read,
 * write and notification calls, plus a helper that expands a 16-bit short code into a full UUID.
 * Most values are parsed from fixed 128-bit strings when the class loads.
 */
package com.dorrezo.icosdk.ble.v2;

import java.util.UUID;

/**
 * UUID Constants used when opening profiles.
 */
class UUIDConstants {
    /**
     * Last three groups of the standard Bluetooth base UUID, which short 16-bit codes are slotted
     * into.
     */
    private static final String BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB";

    public static final UUID COMPACT_SERVICE = UUID.fromString("1960c00d-be78-4af4-9aa3-a0944b368ea0");
    public static final UUID SILICON_LABS_OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID OTA_CONTROL_CHARACTERISTIC = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    public static final UUID OTA_DATA_CHARACTERISTIC = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    public static final UUID ON_OFF_CHARACTERISTIC = UUID.fromString("baa7cad1-9b5b-48a9-ac06-7955632dcd9a");
    public static final UUID PPM_CHARACTERISTIC = UUID.fromString("46eb0d85-10d8-422c-aa89-0d0156d30c15");
    public static final UUID PRESSURE_CHARACTERISTIC = UUID.fromString("cf26e7a0-d9a6-44ea-aa1c-685608b457ae");
    public static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("269cb7f1-d526-465f-a7ea-71f1d094b5da");
    public static final UUID SLOPE_CHARACTERISTIC = UUID.fromString("1567de1d-68e0-4cec-8add-a99b8ebc7e89");
    public static final UUID OFFSET_CHARACTERISTIC = UUID.fromString("98211a71-1fea-4e89-9f52-f1a404ab62e1");
    public static final UUID DATE_CHARACTERISTIC = UUID.fromString("3de773a2-a546-4032-af7f-99cd6b41e957");
    public static final UUID CALIBRATION_CHARACTERISTIC = UUID.fromString("214b74ba-7ca1-4d12-a9e1-ae70c876f965");
    public static final UUID TEMPERATURE_CHARACTERISTIC = UUID.fromString("29c16863-fd73-4a00-96f4-d186ba03da06");
    public static final UUID CO_CHARACTERISTIC = UUID.fromString("1960c00d-be78-4af4-9aa3-a0944b368ea0");
    public static final UUID TEMPERATURE_CALIBRATION_CHARACTERISTIC = UUID.fromString("135d6ff8-5599-4515-9c2a-84ba0af43a53");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("ce3c4e2a-0ac7-4f7f-9487-2655eed599f2");
    public static final UUID DISABLE_TIMEOUT_CHARACTERISTIC = UUID.fromString("c85d4212-83c1-411b-aeae-f490a316bcbb");
    public static final UUID CALIBRATION_UNLOCK_CHARACTERISTIC = UUID.fromString("2341fbaa-ac0b-49d5-bbb8-38ed99201caf");
    public static final UUID FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("151aabe5-8140-4894-85e5-326f9ab66d71");
    /**
     * UUID.fromString reads hex digits in either case, so the upper-case text gives the same value
     * as its lower-case form.
     */
    public static final UUID ZEROING_CHARACTERISTIC = UUID.fromString("B25E7D5F-932A-4042-A4CE-7558763EB339");
    public static final UUID USAGES_COUNT_CHARACTERISTIC = UUID.fromString("95948621-0a53-43ba-ba2a-9c65880c4159");
    /**
     * The postfix is a compile-time constant, so it is already set when this initializer runs,
     * whatever the declaration order.
     */
    public static final UUID SERIALNUMBER_CHARACTERISTIC = UUIDConstants.uuidFromShortCode16("2A23");

    /**
     * Places the code in the second 8-digit slot of the base UUID: "2A23" becomes
     * "00002A23-0000-1000-8000-00805F9B34FB". It expects four hex digits so the result keeps the
     * 8-4-4-4-12 layout.
     */
    public static UUID uuidFromShortCode16(String shortCode) {
        String fullUUIDString = "0000" + shortCode + "-" + BASE_BLUETOOTH_UUID_POSTFIX;
        return UUID.fromString(fullUUIDString);
    }
}
