/*
 * Package-wide constants: a request code, three connection states numbered 0 to 2, and UUIDs for
 * two services and seven characteristics. All of them are fixed when the class loads.
 */
package com.dorrezo.icosdk.ble.v1;

import java.util.UUID;

final class Utils {

    public static final int REQUEST_ENABLE_BT = 1;

    // State machine
    public static final int STATE_DISCONNECTED = 0;
    /**
     * The states are plain distinct ints, so code compares them by value and must keep these
     * numbers unique.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;


    /**
     * Services
     */
    public static final UUID COSENSOR_SERVICE = UUID.fromString("1960c00d-be78-4af4-9aa3-a0944b368ea0");
    protected static final UUID CAL_SERVICE = UUID.fromString("a40c42a6-3302-40ef-9ddf-9030c53dd028");


    /**
     * Characteristics
     */
    public static final UUID COSENSOR_PPM_CHAR = UUID.fromString("46eb0d85-10d8-422c-aa89-0d0156d30c15");
    /**
     * UUID.fromString parses each string during class initialisation, so a malformed value would
     * fail as soon as Utils is first used.
     */
    public static final UUID COSENSOR_TEMP_CHAR = UUID.fromString("29c16863-fd73-4a00-96f4-d186ba03da06");
    public static final UUID COSENSOR_STATE_CHAR = UUID.fromString("baa7cad1-9b5b-48a9-ac06-7955632dcd9a");
    public static final UUID COSENSOR_FIRMWARE_VERSION_CHAR = UUID.fromString("151aabe5-8140-4894-85e5-326f9ab66d71");
    public static final UUID COSENSOR_BATTERY_CHAR = UUID.fromString("269cb7f1-d526-465f-a7ea-71f1d094b5da");
    public static final UUID COSENSOR_DEVICE_SN_CHAR = UUID.fromString("ce3c4e2a-0ac7-4f7f-9487-2655eed599f2");
    public static final UUID COSENSOR_USAGE_CHAR = UUID.fromString("95948621-0a53-43ba-ba2a-9c65880c4159");




}
