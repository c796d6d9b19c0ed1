/*
 * Keeps one shared set of values: firmware version, usage count, serial number, battery life, a
 * ppm reading, sensor state, connection state, and temperature. The build() method hands out that
 * single instance. Public getters read the values, and the protected setters write them. Because
 * the class is final, only code in this package can reach the setters. Values are stored and
 * returned as given, so the Integer and Double fields with no initial value read as null until
 * they are set.
 */
package com.dorrezo.icosdk.ble.v1;

public final class SmokerlyzerBluetoothInterpreter {

    private Double firmwareVersion;
    private Integer usageCount;
    private String serialNumber;
    /**
     * Battery starts at 0.0 rather than null, so a read before any set returns a number.
     */
    private Double batteryLife = 0.0D;
    private Integer coppm;
    private String sensorState = "Disabled";
    private String connectionState = "Disconnected";
    private Integer temperature;


    /* Shared singleton instance */
    private static SmokerlyzerBluetoothInterpreter smokerlyzerBluetoothInterpreter_Instance;
    /**
     * The first call creates the instance under the class lock, and every later call returns the
     * same object.
     */
    public static synchronized SmokerlyzerBluetoothInterpreter build(){
        if(smokerlyzerBluetoothInterpreter_Instance == null){
            smokerlyzerBluetoothInterpreter_Instance = new SmokerlyzerBluetoothInterpreter();
        }
        return smokerlyzerBluetoothInterpreter_Instance;
    }

    /**
     * Being private, the constructor leaves build() as the only way to get an instance. The serial
     * number starts empty rather than null.
     */
    private SmokerlyzerBluetoothInterpreter() {

        /* Initializing stuff */
        serialNumber = "";

    }


    public Integer getUsageCount() {
        return usageCount;
    }

    public Double getFirmwareVersion() {

        return firmwareVersion;

    }

    public String getSerialNumber() {

        return serialNumber;

    }


    protected void setFirmwareVersion(Double firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    protected void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }

    protected void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public Double getBatteryLife() {
        return batteryLife;
    }

    protected void setBatteryLife(Double batteryLife) {


            this.batteryLife = batteryLife;



    }

    public Integer getCoppm() {
        return coppm;
    }

    protected void setCoppm(Integer coppm) {
        this.coppm = coppm;
    }


    public String getSensorState() {
        return sensorState;
    }

    protected void setSensorState(String sensorState) {
        this.sensorState = sensorState;
    }

    public String getConnectionState() {

        // A null or empty state is reported as a fixed message instead, so setConnectionState("")
        // followed by this getter returns "Error receiving value".
        if((connectionState == null) || (connectionState.isEmpty()) ) {
            return "Error receiving value";
        }
        return connectionState;
    }



    /**
     * Stores any value, null included, without checks; the getter masks null and empty values.
     */
    protected void setConnectionState(String connectionState) {

            this.connectionState = connectionState;


    }

    public Integer getTemperature() {
        return temperature;
    }

    protected void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }
}
