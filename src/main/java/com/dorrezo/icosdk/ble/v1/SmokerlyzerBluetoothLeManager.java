/*
 * Drives one Bluetooth LE sensor peripheral: it scans, connects, reads the sensor's
 * characteristics and runs breath tests on its ppm value. GATT results arrive in the two callback
 * objects. Each result is stored in the interpreter, copied as an extra into one shared Intent,
 * and that Intent is broadcast to this app's package. The public read and test methods never block
 * on a GATT reply. They send a read, write or notify request and later take the value from the
 * shared Intent, either after a fixed sleep, on each timer tick, or through a registered receiver.
 * The peripheral handle is static and is set only when a connection succeeds, so every
 * characteristic request needs an earlier connection made through scanForPeripheral.
 */
package com.dorrezo.icosdk.ble.v1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SmokerlyzerBluetoothLeManager {
    private static final String TAG = SmokerlyzerBluetoothLeManager.class.getSimpleName();
    private Context context;
    /**
     * Updated from peripheral.getState() in every connection callback and on service discovery. It
     * holds the last state any callback saw.
     */
    public static int CONNECTION_STATE;
    private static SmokerlyzerBluetoothLeManager bluetoothLeManagerInstance=null;
    /**
     * Assigned only in onConnectedPeripheral. Every characteristic read, write and notify call
     * below goes through it.
     */
    private static BluetoothPeripheral peripheral;

    private BluetoothCentral bluetoothCentral;
    private SmokerlyzerBluetoothInterpreter bluetoothInterpreter = SmokerlyzerBluetoothInterpreter.build();

    /**
     * Set only by startBreathTest and cleared by stopBreathTest; StartBreathTest leaves it
     * untouched.
     */
    private boolean breathTestMode;
    /**
     * One Intent is reused for every broadcast, so extras build up. Each broadcast carries the
     * latest value of every key set so far, and the polling methods read this object directly
     * rather than waiting for a broadcast.
     */
    private Intent intent = new Intent("COService");

    public interface ReadingComplete{
        void OnComplete(Boolean success, int reading);
    }

    public interface ReadSerialNumberComplete{
        void OnComplete(Boolean success, String SN);
    }

    /**
     * Reference ppm for StartBreathTest. It is replaced by the newest reading whenever a reading
     * falls outside tolerance or the minimum duration has not yet passed.
     */
    private int baseline;
    private final int MAX_READING_TIME = 30;
    private SecondsTimer timer = new SecondsTimer();
    /**
     * Ticks counted since StartBreathTest, compared against MIN_READ_DURATION and the caller's
     * timeout.
     */
    private int CurrentReadingTime = 0;

    private ArrayList<Integer> coPpmValsArrayList = new ArrayList<Integer>();

    /**
     * Consecutive in-tolerance ticks; reset to 0 by any out-of-tolerance or too-early reading.
     */
    private AtomicInteger stability = new AtomicInteger();

    /**
     * StabilityLevelRate Indicates the required reading count rate to be within baseline accuracy levels
     * BaselineAccuracy Indicates the tolerance to accept the reading as stable. Number of ppm below and above current baseline
     * StabilityCount The number of times the reading needs to be stable to accept it
     * */

    private final int BASELINE_READ_RATE = 1;
    private final int BASELINE_ACCURACY = 2;
    private final int STABILITY_COUNT = 7;
    /**
     * Ticks that must pass before any reading can count toward stability.
     */
    private final int MIN_READ_DURATION = 8;


    private SmokerlyzerBluetoothLeManager(Context context)
    {
        this.context = context;
        // Limits the broadcasts to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        // A no-argument Handler binds to the Looper of the thread that first calls build.
        bluetoothCentral = new BluetoothCentral(context, BTCentralCallback, new Handler());
    }

    public interface ReadDeviceBreathTestCount{
        void OnComplete(Boolean success, int reading);
    }


    public static synchronized SmokerlyzerBluetoothLeManager build (Context context)
    {
        if(bluetoothLeManagerInstance==null)
        {
            // The application context is stored so the long-lived singleton holds no shorter-lived
            // context. Later calls with any other context return this first instance unchanged.
            bluetoothLeManagerInstance=new SmokerlyzerBluetoothLeManager(context.getApplicationContext());
        }
        return bluetoothLeManagerInstance;
    }

    public boolean isBleReady(){
        return  bluetoothCentral.isBleReady();
    }
    public boolean isBleSupported(){
        return bluetoothCentral.isBleSupported();
    }
    public boolean isBleScanning(){
        return bluetoothCentral.isScanning();
    }
    public boolean isBluetoothEnabled(){
        return bluetoothCentral.isBluetoothEnabled();
    }
    public boolean isPermissionsGranted(){
        return bluetoothCentral.permissionsGranted();
    }
   public boolean isBreathTestMode(){
        return breathTestMode;
    }

    /**
     * When state is true, starts a name-filtered scan; otherwise stops scanning. The return value
     * simply echoes state. A match is handled in onDiscoveredPeripheral, which connects to it.
     */
    public boolean scanForPeripheral(boolean state, String[] name, long timeout){
        if(state){
            bluetoothCentral.startPairingPopupHack();
            bluetoothCentral.scanForPeripheralsWithNames(name, timeout);
            return true;
        }
        else{
            bluetoothCentral.stopScan();
            return false;
        }
    }

    public void disconnectFromPeripheral(){
        peripheral.cancelConnection();
    }

    /*
    *Reads the serial number of the device connected to the app
     */
    public void ReadConnectedDeviceSerialNumber(ReadSerialNumberComplete callback){
        // Runs on a new thread, so the callback is invoked off the caller's thread. The 1000 ms
        // sleep is the only wait for the read reply; if the reply is late, the Intent still holds
        // the previous serial number.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readSerialNumber();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String SN = recieveSerialNumber(intent);

                // Null or empty counts as failure. After defaultValueSetter has stored "" for the
                // serial number, this reports false until a new read succeeds.
                if(SN != null && !SN.equals("")){
                    callback.OnComplete(true, SN);
                }else{
                    callback.OnComplete(false, "");
                }

            }
        }).start();
    }

    public void ReadDeviceTestCount(ReadDeviceBreathTestCount callback){
        // Same pattern as the serial read, but the count comes from the interpreter and success is
        // always reported as true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readUsageCounter();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Integer count = getUsageCount();
                callback.OnComplete(true, count);

            }
        }).start();
    }

    /**
     * Used to start a routine, auto-adjusting stable reading within the max time frame
     * @param TimeOutDuration - Max number of seconds to take readings
     * @param callback - Returns results
     */
    public void StartBreathTest(int TimeOutDuration, final ReadingComplete callback) {
        //Turn on Sensor
        setSensorState(true);
        //Read CO value for baseline
        readCoValue();
        //Receive baseline
        baseline = receiveCoPPM(intent);
        // baseline is taken from the shared Intent at once, so it holds whatever CoPPM was stored
        // last. The reply to readCoValue reaches the Intent only when onCharacteristicUpdate runs.
        Log.i(TAG, "Baseline Reading: " + baseline);
        stability.set(0);
        CurrentReadingTime = 0;
        // With notify on, each new ppm reaches the Intent through onCharacteristicUpdate; the loop
        // below polls it from there.
        setNotifyCoPPM(true);
        ReadPPMLoop(TimeOutDuration, callback);
    }

    private void ReadPPMLoop(final int TimeOutDuration, final ReadingComplete callback) {
        // Each tick handles one reading and then schedules the next by calling ReadPPMLoop again.
        // The chain ends only when the callback fires, which switches notify off.
        timer.setTime(BASELINE_READ_RATE, ()->{
            // Polls the Intent. If no notification arrived since the last tick, the same value is
            // counted again.
            Integer ppm = receiveCoPPM(intent);
            Log.i(TAG, "Reading: " + ppm);
            CurrentReadingTime ++;
            // Example: the tick-7 reading of 10 becomes the baseline. Readings 11, 12, 9, 10, 8,
            // 12, 11 on ticks 8 to 14 each stay within 8..12, so stability reaches 7 at tick 14
            // and 11 is returned. A 13 on tick 10 would instead make 13 the new baseline and reset
            // stability.
            if((ppm <= baseline + BASELINE_ACCURACY) && (ppm >= baseline - BASELINE_ACCURACY) && CurrentReadingTime >= MIN_READ_DURATION){
                stability.addAndGet(1);
                if(stability.get() >= STABILITY_COUNT){
                    Log.i(TAG, "Readings stable");
                    setNotifyCoPPM(false);
                    callback.OnComplete(true, ppm);
                    return;
                }
            }else{
                // Before MIN_READ_DURATION every tick lands here, so the baseline follows the
                // latest reading until tick 8.
                baseline = ppm;
                stability.set(0);
                Log.i(TAG, "Reset Stability");
            }
            // The timeout fires only while stability is 0. With a timeout of 30 and stability at 3
            // on tick 30, the loop keeps running until the readings either stabilize or break
            // tolerance. A timeout below 8 always fails on that tick.
            if(CurrentReadingTime >= TimeOutDuration && stability.get() == 0){
                Log.i(TAG, "Timeout, maximum time met");
                setNotifyCoPPM(false);
                callback.OnComplete(false, 999);
            }else{
                ReadPPMLoop(TimeOutDuration, callback);
            }
        });
    }

    /**
     * Runs the test for test_length_seconds, then broadcasts the peak as "PeakReading" and
     * unregisters the receiver that collected the readings.
     */
    public Integer startBreathTest(int test_length_seconds){
        // The receiver gets every broadcast this manager sends to the "COService" action while the
        // test runs.
        context.registerReceiver(dataReceiver, new IntentFilter("COService"));
        breathTestMode = true;
        // An AtomicReference lets the anonymous Runnable set the peak, because captured locals
        // must be effectively final.
        AtomicReference<Integer> COppmPeak = new AtomicReference<>(0);
        coPpmValsArrayList = new ArrayList<Integer>();
        // The shared intent still holds the last test's ppm; only this test's values may count.
        intent.removeExtra("CoPPM");
        setSensorState(true);
        setNotifyCoPPM(true);

        // Posts run on the Looper of the calling thread; a thread without a Looper cannot create
        // this Handler.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //stop the breath test
                stopBreathTest();
            }
        }, test_length_seconds * 1000L);

        // Example: with test_length_seconds 15, the sensor stops at 15000 ms and the peak is taken
        // at 15500 ms. Readings broadcast in between are still collected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Collections.max throws on an empty list, so with no readings the peak stays 0.
                if (!coPpmValsArrayList.isEmpty())
                {
                    COppmPeak.set(Collections.max(coPpmValsArrayList));
                }
                Log.i(TAG, "Breath Test Result Peak: " + COppmPeak.get().toString());
                // The receiver is unregistered before the broadcast, so the PeakReading broadcast
                // is not collected. PeakReading then stays on the shared Intent in every later
                // broadcast.
                context.unregisterReceiver(dataReceiver);
                intent.putExtra("PeakReading", COppmPeak.get());
                context.sendBroadcast(intent);
            }
        }, test_length_seconds * 1000L + 500);
        // The two tasks above run after this method returns, so the return value is the peak as
        // it stands at call time, which is its initial 0.
        //return the value of the peak
        return COppmPeak.get();


    }



    /**
     * Once a ppm value is on the Intent, every later broadcast repeats it, such as a sensor-state
     * or battery update. Duplicates can enter the list, but they do not change the maximum.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer ppm = receiveCoPPM(intent);
            if (ppm != null) {
                coPpmValsArrayList.add(ppm);
            }
        }
    };

    /**
     * Returns null when the Intent carries no CoPPM extra.
     */
    public Integer receiveCoPPM(Intent intent){
        return (Integer) intent.getSerializableExtra("CoPPM");
    }

    /**
     * Returns null when no serial number has been stored yet, and "" after a reset by
     * defaultValueSetter.
     */
    public String recieveSerialNumber(Intent intent){
        String sn = (String)intent.getSerializableExtra("SerialNumber");
        Log.d(TAG,"device sn is = "+sn);
        return sn;
    }

    /**
     * Reads the interpreter, not the Intent: it gives the last usage read, or 0 after a reset.
     */
    public Integer getUsageCount(){
        Integer count = bluetoothInterpreter.getUsageCount();
        Log.d(TAG,"Usage count is = "+count);
        return count;
    }



    /**
     * Stops only the sensor and notifications. The receiver from startBreathTest is unregistered
     * by that method's delayed task.
     */
    public void stopBreathTest()
    {
        breathTestMode = false;
        setNotifyCoPPM(false);
        setSensorState(false);
    }




    /**
     * Writes a single byte, 1 to enable and 0 to disable. The resulting state is broadcast from
     * onCharacteristicWrite once the write succeeds.
     */
    public void setSensorState(boolean state){
        if(state) {
            Log.d(TAG, "Enabling Sensor...");
            peripheral.writeCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_STATE_CHAR), new byte[]{1}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            Log.d(TAG, "Disabling Sensor...");
            peripheral.writeCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_STATE_CHAR), new byte[]{0}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * The reply is handled in onCharacteristicUpdate; ReadDeviceTestCount reads it from the
     * interpreter afterwards.
     */
    private void readUsageCounter(){
        Log.d(TAG, "Reading Usage Counter...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_USAGE_CHAR));
    }

    private void readSerialNumber(){
        Log.d(TAG, "Reading Serial Number...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_DEVICE_SN_CHAR));
    }

    public void readFirmwareVersion(){
        Log.d(TAG, "Reading Firmware Version...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_FIRMWARE_VERSION_CHAR));
    }

    public void readBattery(){
        Log.d(TAG, "Reading Battery...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_BATTERY_CHAR));
    }

    public void readCoValue(){
        Log.d(TAG, "Reading CO Value...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_PPM_CHAR));
    }

    public void readTemperature(){
        Log.d(TAG, "Reading temperature...");
        peripheral.readCharacteristic(peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_TEMP_CHAR));
    }

    /**
     * Both branches look up the same ppm characteristic and differ only in the notify flag.
     */
    public void setNotifyCoPPM(boolean state){
        if(state) {
            Log.d(TAG, "Setting Notify on CO PPM...");
            BluetoothGattCharacteristic tx = peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_PPM_CHAR);
            peripheral.setNotify(tx, true);
        } else {
            Log.d(TAG, "Setting Notify off CO PPM...");
            BluetoothGattCharacteristic tx = peripheral.getCharacteristic(Utils.COSENSOR_SERVICE, Utils.COSENSOR_PPM_CHAR);
            peripheral.setNotify(tx, false);
        }
    }

    /**
     * Turns each GATT result into an interpreter update plus a broadcast of the shared Intent.
     */
    private final BluetoothPeripheralCallback BTPeripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            Log.d(TAG, "Services have been discovered");
            CONNECTION_STATE = peripheral.getState();
            // Reads battery, temperature, firmware and serial number once services are known;
            // their values arrive later in onCharacteristicUpdate.
            readAll();
            bluetoothCentral.stopScan();
        }
        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (peripheral.isNotifying(characteristic)) {
                    Log.i(TAG, String.format("SUCCESS: Notify set to 'on' for %s", characteristic.getUuid()));
                } else {
                    Log.i(TAG, String.format("SUCCESS: Notify set to 'off' for %s", characteristic.getUuid()));
                }
            } else {
                Log.e(TAG, String.format("ERROR: Changing notification state failed for %s", characteristic.getUuid()));
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so the Intent keeps the earlier value for that key.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            UUID characteristicUUID = characteristic.getUuid();
            BluetoothBytesParser parser = new BluetoothBytesParser(value);

            if(characteristicUUID.equals(Utils.COSENSOR_FIRMWARE_VERSION_CHAR)) {
                Integer firmwareVersion = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                // The raw value is scaled by 100; for example, a raw 123 becomes 1.23.
                bluetoothInterpreter.setFirmwareVersion(firmwareVersion.doubleValue() / 100);
                intent.putExtra("FirmwareVersion", bluetoothInterpreter.getFirmwareVersion());
                context.sendBroadcast(intent);
                Log.d(TAG, String.format("Firmware Version: %s",bluetoothInterpreter.getFirmwareVersion()));

            } else if(characteristicUUID.equals(Utils.COSENSOR_DEVICE_SN_CHAR)) {
                String sn = parser.getStringValue(0);
                bluetoothInterpreter.setSerialNumber(sn);
                intent.putExtra("SerialNumber", bluetoothInterpreter.getSerialNumber());
                context.sendBroadcast(intent);
                Log.d(TAG, String.format("Device SN: %s",sn));

            } else if(characteristicUUID.equals(Utils.COSENSOR_USAGE_CHAR)) {
                Integer usage = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                bluetoothInterpreter.setUsageCount(usage);
                intent.putExtra("UsageCount", bluetoothInterpreter.getUsageCount());
                context.sendBroadcast(intent);
                Log.d(TAG, String.format("Count: %s", bluetoothInterpreter.getUsageCount()));

            } else if(characteristicUUID.equals(Utils.COSENSOR_BATTERY_CHAR)) {
                // Locale.ROOT fixes '.' as the decimal separator so Double.valueOf can parse the
                // output. For example, 87 formats as "87.0" and parses back to 87.0.
                DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                df.setRoundingMode(RoundingMode.HALF_UP);
                Integer battery = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                bluetoothInterpreter.setBatteryLife(Double.valueOf(df.format(battery)));
                intent.putExtra("Battery", bluetoothInterpreter.getBatteryLife());
                context.sendBroadcast(intent);
                Log.d(TAG, String.format("Battery : %s", bluetoothInterpreter.getBatteryLife()));

            } else if(characteristicUUID.equals(Utils.COSENSOR_PPM_CHAR)) {
                // Unlike the other branches this one does not log. The value feeds both the
                // StartBreathTest polling and dataReceiver.
                Integer COPPM = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                bluetoothInterpreter.setCoppm(COPPM);
                intent.putExtra("CoPPM", bluetoothInterpreter.getCoppm());
                context.sendBroadcast(intent);

            } else if(characteristicUUID.equals(Utils.COSENSOR_TEMP_CHAR)) {
                // Decoded as signed 16-bit, so negative temperatures come through.
                Integer Temperature = parser.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                bluetoothInterpreter.setTemperature(Temperature);
                intent.putExtra("Temperature", bluetoothInterpreter.getTemperature());
                context.sendBroadcast(intent);
                Log.d(TAG, String.format("Temperature: %s", bluetoothInterpreter.getTemperature()));
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            if (characteristic.getUuid().equals(Utils.COSENSOR_STATE_CHAR)) {
                // Compares the string forms of the written bytes against single-byte 0 and 1. Any
                // other value updates nothing and broadcasts nothing.
                if (BluetoothBytesParser.bytes2String(value).equals(BluetoothBytesParser.bytes2String(new byte[]{0}))) {
                    Log.d(TAG, "Sensor State: " + BluetoothBytesParser.bytes2String(value)+"Disabled");
                    bluetoothInterpreter.setSensorState("Disabled");
                    intent.putExtra("SensorState", bluetoothInterpreter.getSensorState());
                    context.sendBroadcast(intent);
                    Log.d(TAG, String.format("Current Sensor State: %s", bluetoothInterpreter.getSensorState()));
                } else if (BluetoothBytesParser.bytes2String(value).equals(BluetoothBytesParser.bytes2String(new byte[]{1}))) {
                    Log.d(TAG, "Sensor State: " + BluetoothBytesParser.bytes2String(value)+"Enabled");
                    bluetoothInterpreter.setSensorState("Enabled");
                    intent.putExtra("SensorState", bluetoothInterpreter.getSensorState());
                    context.sendBroadcast(intent);
                    Log.d(TAG, String.format("Current Sensor State: %s", bluetoothInterpreter.getSensorState()));
                }
            }
        }
    };

    /**
     * Tracks connection changes, stores the connected peripheral and resets broadcast values when
     * a connection is lost or pending.
     */
    private final BluetoothCentralCallback BTCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.i(TAG, String.format("connected to '%s'", peripheral.getName()));
            // This is the only place the static peripheral is set; every later characteristic call
            // depends on it.
            SmokerlyzerBluetoothLeManager.peripheral = peripheral;
            CONNECTION_STATE = peripheral.getState();
            if(CONNECTION_STATE == BluetoothProfile.STATE_CONNECTED) {
                bluetoothInterpreter.setConnectionState("Connected");
                intent.putExtra("ConnectionState", bluetoothInterpreter.getConnectionState());
                Log.d(TAG, String.format("Connection State: %s", bluetoothInterpreter.getConnectionState()));

                // The sensor is reported as Disabled on connect without any write. Other extras
                // keep the values already on the Intent.
                bluetoothInterpreter.setSensorState("Disabled");
                intent.putExtra("SensorState", bluetoothInterpreter.getSensorState());

                context.sendBroadcast(intent);
            }
        }
        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
            Log.e(TAG, String.format("connection '%s' failed with status %d", peripheral.getName(), status ));
            CONNECTION_STATE = peripheral.getState();
            if(CONNECTION_STATE != BluetoothProfile.STATE_CONNECTED) {
                // Zeroes every broadcast value and clears the serial number, as defaultValueSetter
                // does.
                defaultValueSetter(intent, "Connection Failed", "Disabled");
            }
        }
        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
            Log.i(TAG, String.format("disconnected '%s' with status %d", peripheral.getName(), status));
            CONNECTION_STATE = peripheral.getState();
            if(CONNECTION_STATE != BluetoothProfile.STATE_CONNECTED) {
                defaultValueSetter(intent, "Disconnected", "Disabled");
            }
        }
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.i(TAG, String.format("Found peripheral '%s'", peripheral.getName()));
            // The scan stops at the first match, so only that peripheral is connected.
            bluetoothCentral.stopScan();
            // Reaching the connected state later triggers onConnectedPeripheral, and discovering
            // services triggers onServicesDiscovered.
            bluetoothCentral.connectPeripheral(peripheral, BTPeripheralCallback);
            CONNECTION_STATE = peripheral.getState();
            // Broadcasts a reset state while the connection is pending; onConnectedPeripheral
            // overwrites connection and sensor state once connected.
            defaultValueSetter(intent, "Disconnected", "Disabled");
        }

    };


    /**
     * The ppm and usage characteristics are not read here; they need readCoValue or
     * readUsageCounter.
     */
    private void readAll(){
        readBattery();
        readTemperature();
        readFirmwareVersion();
        readSerialNumber();
    }

    /**
     * Resets the connection and sensor labels to the given strings, zeroes battery, firmware, ppm
     * and usage, sets the serial number to "", and sends one broadcast with all of them.
     */
    private void defaultValueSetter(Intent intent, String ConnectionState, String SensorState){
        bluetoothInterpreter.setConnectionState(ConnectionState);
        intent.putExtra("ConnectionState", bluetoothInterpreter.getConnectionState());
        Log.d(TAG, String.format("Connection State: %s", bluetoothInterpreter.getConnectionState()));

        bluetoothInterpreter.setSensorState(SensorState);
        intent.putExtra("SensorState", bluetoothInterpreter.getSensorState());

        Double value = 0.0;
        Integer ppm = 0;
        bluetoothInterpreter.setBatteryLife(value);
        intent.putExtra("Battery", bluetoothInterpreter.getBatteryLife());
        bluetoothInterpreter.setFirmwareVersion(value);
        intent.putExtra("FirmwareVersion", bluetoothInterpreter.getFirmwareVersion());
        bluetoothInterpreter.setCoppm(ppm);
        // A CoPPM of 0 now sits on the Intent, so StartBreathTest and dataReceiver would read 0
        // until a new notification arrives.
        intent.putExtra("CoPPM", ppm);
        bluetoothInterpreter.setUsageCount(ppm);
        intent.putExtra("UsageCount", ppm);
        intent.putExtra("SerialNumber", "");

        context.sendBroadcast(intent);
    }


}
