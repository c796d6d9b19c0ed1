/*
 * Robolectric tests of the v1 manager against a SensorStandIn preset with battery, temperature,
 * firmware, serial, usage and ppm values. Before each test the static singletons of the manager
 * and interpreter are nulled by reflection, and a receiver collects the extras of every COService
 * broadcast into a list. Assertions read those extras by key, as the first match or the latest
 * broadcast. Connecting and reads are awaited on the main looper with waitFor, while breath tests
 * move the simulated clock on with tick.
 */
package com.dorrezo.icosdk.ble.v1;

import static com.dorrezo.icosdk.ble.Phone.waitFor;
import static com.dorrezo.icosdk.ble.v2.SensorStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.dorrezo.icosdk.ble.Phone;
import com.dorrezo.icosdk.ble.v2.SensorStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SmokerlyzerBluetoothLeManagerTest {
    private static final String[] NAMES = {"iCO-V1"};
    private Application app;
    private SensorStandIn sensor;
    private SmokerlyzerBluetoothLeManager manager;
    private final List<Bundle> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
        // The manager, its peripheral and the interpreter live in statics; without nulling them, a
        // test would reuse the previous test's instances.
        reset(SmokerlyzerBluetoothLeManager.class, "bluetoothLeManagerInstance");
        reset(SmokerlyzerBluetoothLeManager.class, "peripheral");
        reset(SmokerlyzerBluetoothInterpreter.class, "smokerlyzerBluetoothInterpreter_Instance");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getExtras());
            }
        }, new IntentFilter("COService"));
        sensor = sensor("00:11:22:33:44:01", NAMES[0], "SN-V1-77");
        manager = SmokerlyzerBluetoothLeManager.build(app);
    }

    private static SensorStandIn sensor(String address, String name, String serial) {
        SensorStandIn sensor = new SensorStandIn(address, name);
        sensor.setInt16(BATTERY, 87);
        // A negative temperature checks that the value is read as signed.
        sensor.setInt16(TEMPERATURE, -5);
        // Broadcast as 1.23, as asserted below.
        sensor.setInt16(FIRMWARE, 123);
        sensor.setText(SERIAL, serial);
        sensor.setInt16(USAGE, 42);
        sensor.setInt16(PPM, 3);
        return sensor;
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because the fields are static.
        f.set(null, null);
    }

    private Object last(String key) {
        // Null when nothing has been broadcast yet or when the latest broadcast lacks the key, so
        // waits on it simply keep polling.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).get(key);
    }

    /**
     * Index of the earliest broadcast whose extra equals value, or -1; used to check the order of
     * broadcasts.
     */
    private int first(String key, Object value) {
        for (int i = 0; i < broadcasts.size(); i++) {
            if (value.equals(broadcasts.get(i).get(key))) {
                return i;
            }
        }
        return -1;
    }

    private void connect() {
        assertTrue(manager.scanForPeripheral(true, NAMES, 10000));
        // The serial number is the last of readAll's four reads, so its broadcast means the
        // connection and the initial reads are done.
        waitFor(() -> "SN-V1-77".equals(last("SerialNumber")));
    }

    private void tick(int seconds) {
        // Advances the simulated clock and runs the handler tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void readinessFollowsThePhone() {
        assertTrue(manager.isBleSupported());
        assertTrue(manager.isBluetoothEnabled());
        assertTrue(manager.isPermissionsGranted());
        assertTrue(manager.isBleReady());
        assertFalse(manager.isBleScanning());
        assertFalse(manager.isBreathTestMode());
        // Denying one of the two permissions is enough to fail the check.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(manager.isPermissionsGranted());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(manager.isBluetoothEnabled());
        assertFalse(manager.isBleReady());
    }

    @Test
    public void scanConnectsAndReadsTheSensor() {
        connect();
        assertTrue(first("ConnectionState", "Connected") >= 0);
        // readAll's four reads are queued and each is answered, in order.
        int battery = first("Battery", 87.0);
        int temperature = first("Temperature", -5);
        int firmware = first("FirmwareVersion", 1.23);
        int serial = first("SerialNumber", "SN-V1-77");
        // Each index is compared with the next, so the four answers must have been broadcast in
        // queue order.
        assertTrue(0 <= battery && battery < temperature && temperature < firmware && firmware < serial);
        assertEquals(87.0, last("Battery"));
        assertEquals(-5, last("Temperature"));
        assertEquals(1.23, last("FirmwareVersion"));
        SmokerlyzerBluetoothInterpreter interpreter = SmokerlyzerBluetoothInterpreter.build();
        assertEquals("Connected", interpreter.getConnectionState());
        assertEquals(Double.valueOf(87.0), interpreter.getBatteryLife());
        assertEquals(Integer.valueOf(-5), interpreter.getTemperature());
        assertEquals(Double.valueOf(1.23), interpreter.getFirmwareVersion());
        assertEquals("SN-V1-77", interpreter.getSerialNumber());
        assertFalse(manager.isBleScanning());
    }

    @Test
    public void scanStopsOnFalseAndOnItsTimeout() {
        manager.scanForPeripheral(true, new String[]{"nobody"}, 5000);
        assertTrue(manager.isBleScanning());
        // Passing false stops scanning and returns false, whatever the names and timeout.
        assertFalse(manager.scanForPeripheral(false, NAMES, 0));
        assertFalse(manager.isBleScanning());
        manager.scanForPeripheral(true, new String[]{"nobody"}, 5000);
        // Five simulated seconds reach the 5000 ms timeout posted when the scan started.
        tick(5);
        assertFalse(manager.isBleScanning());
    }

    @Test
    public void readsSerialNumberAndTestCount() {
        connect();
        AtomicReference<String> serial = new AtomicReference<>();
        manager.ReadConnectedDeviceSerialNumber((ok, sn) -> serial.set(ok + " " + sn));
        waitFor(() -> serial.get() != null);
        assertEquals("true SN-V1-77", serial.get());
        AtomicReference<String> count = new AtomicReference<>();
        manager.ReadDeviceTestCount((ok, n) -> count.set(ok + " " + n));
        waitFor(() -> count.get() != null);
        assertEquals("true 42", count.get());
    }

    private String breathTest(int... ppmEachSecond) {
        AtomicReference<String> result = new AtomicReference<>();
        manager.StartBreathTest(20, (ok, ppm) -> result.set(ok + " " + ppm));
        shadowOf(Looper.getMainLooper()).idle();
        // Feeds one reading per second, cycling through the given values, until the callback
        // answers or 60 seconds have passed.
        for (int i = 0; result.get() == null && i < 60; i++) {
            sensor.notifyPpm(ppmEachSecond[i % ppmEachSecond.length]);
            tick(1);
        }
        return result.get();
    }

    @Test
    public void breathTestSettlesOnASteadyReading() {
        connect();
        // A constant 12 ppm settles and is reported, and the sensor's on/off characteristic is
        // left at 1.
        assertEquals("true 12", breathTest(12));
        assertArrayEquals(new byte[]{1}, sensor.value(ON_OFF));
    }

    @Test
    public void breathTestTimesOutWhenNeverSteady() {
        connect();
        // Alternating 10 and 20 never settles, so the test reports false with 999.
        assertEquals("false 999", breathTest(10, 20));
    }

    @Test
    public void breathTestNeedsSevenSteadyReadingsAfterTheMinimumDuration() {
        connect();
        // Steady from the start, but readings before the eighth count as new baselines: the
        // seventh steady one in a row comes at the fourteenth second.
        AtomicReference<String> result = new AtomicReference<>();
        manager.StartBreathTest(40, (ok, ppm) -> result.set(ok + " " + ppm));
        sensor.notifyPpm(9);
        tick(13);
        assertNull(result.get());
        tick(1);
        assertEquals("true 9", result.get());
    }

    @Test
    public void secondsTimerEndsWhenTheIntervalStepsPastZero() {
        List<Integer> ticks = new ArrayList<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // With a time of 7 and an interval of 2, the ticks report 5, 3, 1, then 0 once the next
        // step would go below zero, and then the finish callback runs.
        new SecondsTimer().setTime(7, 2, ticks::add, () -> done.set(true));
        tick(10);
        assertEquals(Arrays.asList(5, 3, 1, 0), ticks);
        assertTrue(done.get());
    }

    @Test
    public void timedBreathTestBroadcastsThePeak() {
        connect();
        manager.startBreathTest(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isBreathTestMode());
        // Starting the timed test switches the sensor on and enables ppm notifications.
        assertArrayEquals(new byte[]{1}, sensor.value(ON_OFF));
        assertTrue(sensor.notifying());
        for (int ppm : new int[]{5, 31, 12}) {
            sensor.notifyPpm(ppm);
            tick(1);
        }
        // No peak is broadcast while the 20-second test is still running.
        assertNull(last("PeakReading"));
        // 3 + 18 seconds pass the 20-second duration, so the test ends and the sensor is switched
        // off.
        tick(18);
        assertFalse(manager.isBreathTestMode());
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
        assertEquals("Disabled", last("SensorState"));
        assertEquals(31, last("PeakReading"));
        // The next test's peak comes from its own readings, not from the last test's 12.
        manager.startBreathTest(4);
        for (int ppm : new int[]{8, 10, 9}) {
            sensor.notifyPpm(ppm);
            tick(1);
        }
        tick(2);
        assertEquals(10, last("PeakReading"));
    }

    @Test
    public void sensorCommandsReachTheSensorAndAnswersAreBroadcast() {
        connect();
        manager.setSensorState(true);
        waitFor(() -> "Enabled".equals(last("SensorState")));
        assertArrayEquals(new byte[]{1}, sensor.value(ON_OFF));
        sensor.setInt16(BATTERY, 55);
        sensor.setInt16(TEMPERATURE, 21);
        sensor.setInt16(FIRMWARE, 250);
        sensor.setInt16(PPM, 7);
        // Four reads are queued back to back; CoPPM answers last, so the wait is on it and the
        // other values are checked after it.
        manager.readBattery();
        manager.readTemperature();
        manager.readFirmwareVersion();
        manager.readCoValue();
        waitFor(() -> Integer.valueOf(7).equals(last("CoPPM")));
        assertEquals(55.0, last("Battery"));
        assertEquals(21, last("Temperature"));
        // 250 reads as 2.5, the firmware value divided by 100.
        assertEquals(2.5, last("FirmwareVersion"));
        manager.setNotifyCoPPM(true);
        shadowOf(Looper.getMainLooper()).idle();
        sensor.notifyPpm(19);
        waitFor(() -> Integer.valueOf(19).equals(last("CoPPM")));
        manager.setNotifyCoPPM(false);
        shadowOf(Looper.getMainLooper()).idle();
        // With notifications off, this 23 ppm notification produces no broadcast and CoPPM stays
        // at 19.
        sensor.notifyPpm(23);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, last("CoPPM"));
        manager.stopBreathTest();
        waitFor(() -> "Disabled".equals(last("SensorState")));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void batteryReadsTheSameWhereTheDecimalSeparatorIsAComma() {
        sensor.setInt16(BATTERY, 58);
        connect();
        assertEquals(58.0, last("Battery"));
    }

    @Test
    public void disconnectBroadcastsTheZeroedDefaults() {
        connect();
        AtomicReference<Integer> count = new AtomicReference<>();
        manager.ReadDeviceTestCount((ok, n) -> count.set(n));
        waitFor(() -> count.get() != null);
        assertEquals(42, last("UsageCount"));
        manager.disconnectFromPeripheral();
        waitFor(() -> "Disconnected".equals(last("ConnectionState")));
        // After a disconnect the broadcast values go back to zero, empty or Disabled.
        assertEquals(0.0, last("Battery"));
        assertEquals(0.0, last("FirmwareVersion"));
        assertEquals(0, last("CoPPM"));
        assertEquals("", last("SerialNumber"));
        assertEquals(0, last("UsageCount"));
        assertEquals("Disabled", last("SensorState"));
    }

    @Test
    public void failedConnectionAndDroppedLinkAreReported() {
        // The sensor refuses the link, so the peripheral drops while CONNECTING and "Connection
        // Failed" is broadcast.
        sensor.refuseConnections();
        manager.scanForPeripheral(true, NAMES, 10000);
        waitFor(() -> "Connection Failed".equals(last("ConnectionState")));
        // Cleared so that later lookups see only the second sensor's broadcasts.
        broadcasts.clear();
        SensorStandIn other = sensor("00:11:22:33:44:02", "iCO-V1-B", "B");
        manager.scanForPeripheral(true, new String[]{"iCO-V1-B"}, 10000);
        waitFor(() -> "B".equals(last("SerialNumber")));
        // Dropped from the sensor's side after a full connection; this counts as a disconnect and
        // zeroes the battery.
        other.disconnect();
        waitFor(() -> "Disconnected".equals(last("ConnectionState")));
        assertEquals(0.0, last("Battery"));
    }
}
