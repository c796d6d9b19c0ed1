/*
 * Drives SmokerlyzerBluetoothLeManager under Robolectric against a SensorStandIn whose
 * characteristics are seeded before each test, moving simulated time with Phone.passSeconds and
 * polling with Phone.waitFor. Helpers turn the manager's callbacks into plain values: connect
 * collects connect codes until one other than ZEROING arrives, answer waits for a non-null
 * operation result, and start, until and run feed one ppm value per simulated second into a
 * reading until it answers or a deadline passes. The until helper shares the second counter with
 * start, so start must come before each series of until calls, and each later until carries on
 * from the second where the last one stopped.
 */
package com.dorrezo.icosdk.ble.v2;

import static com.dorrezo.icosdk.ble.Phone.passSeconds;
import static com.dorrezo.icosdk.ble.Phone.waitFor;
import static com.dorrezo.icosdk.ble.v2.SensorStandIn.*;
import static com.dorrezo.icosdk.ble.v2.SmokerlyzerBluetoothLeManager.ConnectCodeConstants;
import static com.dorrezo.icosdk.ble.v2.SmokerlyzerBluetoothLeManager.StatusCodeConstants;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dorrezo.icosdk.ble.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokerlyzerBluetoothLeManagerTest {
    private static final String[] NAMES = {"iCO-V2"};
    private SensorStandIn sensor;
    private SmokerlyzerBluetoothLeManager manager;

    @Before
    public void setUp() throws Exception {
        // Both static fields outlive a test, so they are reset by reflection, the instance to null
        // and lastConnectionTime to 0L, chosen by the name's prefix; the reconnect test depends on
        // lastConnectionTime starting from that reset.
        for (String field : new String[]{"bluetoothLeManagerInstance", "lastConnectionTime"}) {
            Field f = SmokerlyzerBluetoothLeManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, field.startsWith("last") ? (Object) 0L : null);
        }
        // These seeded values are what readsTheDeviceData expects back, and ZEROING at 0 lets
        // connect end on a plain SUCCESS; connectWaitsForZeroing sets it to 1 instead.
        sensor = new SensorStandIn("00:11:22:33:44:02", NAMES[0]);
        sensor.setInt16(BATTERY, 76);
        sensor.setInt16(FIRMWARE, 210);
        sensor.setText(SERIAL, "SN-V2-9");
        sensor.setInt16(USAGE, 14);
        sensor.setByte(ZEROING, 0);
        sensor.setInt16(PPM, 3);
        manager = SmokerlyzerBluetoothLeManager.build(Phone.setUp());
    }

    /**
     * The list is copy-on-write so that waitFor can read it while the callback appends without a
     * ConcurrentModificationException; a connect that zeroes first therefore returns with ZEROING
     * followed by its final code.
     */
    private List<ConnectCodeConstants> connect() {
        List<ConnectCodeConstants> codes = new CopyOnWriteArrayList<>();
        manager.scanAndConnect(NAMES, codes::add);
        waitFor(() -> !codes.isEmpty() && codes.get(codes.size() - 1) != ConnectCodeConstants.ZEROING);
        return codes;
    }

    private void disconnect() {
        manager.disconnect();
        waitFor(() -> !isConnected());
    }

    /**
     * If getIsConnected has not answered by the time it returns, connected.get() is null and
     * unboxing it to boolean throws a NullPointerException.
     */
    private boolean isConnected() {
        AtomicReference<Boolean> connected = new AtomicReference<>();
        manager.getIsConnected(connected::set);
        return connected.get();
    }

    /**
     * Only a non-null result counts as an answer, so a callback that answers null is never seen by
     * the waitFor.
     */
    private <T> T answer(java.util.function.Consumer<SmokerlyzerBluetoothLeManager.OperationCallback<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Simulated seconds since the last start, advanced by until and read by it to pick the ppm for
     * each second.
     */
    private int second;

    /**
     * Packs the three ReadingComplete arguments into one string, such as "true 11 SUCCESS", so a
     * test compares a whole answer at once.
     */
    private AtomicReference<String> start(java.util.function.Consumer<SmokerlyzerBluetoothLeManager.ReadingComplete> call) {
        AtomicReference<String> result = new AtomicReference<>();
        second = 0;
        call.accept((ok, value, status) -> result.set(ok + " " + value + " " + status));
        return result;
    }

    /** Runs on to the given second, the sensor reading ppm[i] in second i, the last value after. */
    private String until(AtomicReference<String> result, int end, int... ppm) {
        // Stops at the first answer or when second reaches end; past the array's end the last
        // value repeats. With {12, 13, 11, 12, 11} and end 13, seconds 0 to 4 read 12, 13, 11, 12,
        // 11 and seconds 5 to 12 read 11.
        for (; result.get() == null && second < end; second++) {
            sensor.setInt16(PPM, ppm[Math.min(second, ppm.length - 1)]);
            passSeconds(1);
        }
        return result.get();
    }

    private String run(java.util.function.Consumer<SmokerlyzerBluetoothLeManager.ReadingComplete> call,
                       int maxSeconds, int... ppm) {
        return until(start(call), maxSeconds, ppm);
    }

    /**
     * For example alternating(10, 20, 4) gives {10, 20, 10, 20}.
     */
    private static int[] alternating(int a, int b, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i % 2 == 0 ? a : b;
        }
        return values;
    }

    @Test
    public void connectsAndAsksForRecoveryOnAQuickReconnect() throws Exception {
        // A first connection after the reset answers SUCCESS alone, with ON_OFF written back to 0.
        assertEquals(Arrays.asList(ConnectCodeConstants.SUCCESS), connect());
        assertArrayEquals("the sensor is left off", new byte[]{0}, sensor.value(ON_OFF));
        disconnect();
        // Nine minutes back gives SUCCESS_NEEDS_RECOVERY and ten gives SUCCESS, so the test places
        // the recovery limit between nine and ten minutes.
        lastConnectedMinutesAgo(9);
        assertEquals(Arrays.asList(ConnectCodeConstants.SUCCESS_NEEDS_RECOVERY), connect());
        disconnect();
        lastConnectedMinutesAgo(10);
        assertEquals(Arrays.asList(ConnectCodeConstants.SUCCESS), connect());
    }

    /** Moves the last clean connection back in time, as if the phone had been idle since. */
    private static void lastConnectedMinutesAgo(int minutes) throws Exception {
        Field f = SmokerlyzerBluetoothLeManager.class.getDeclaredField("lastConnectionTime");
        f.setAccessible(true);
        // Nine minutes subtracts 540000 ms; the long literal keeps the product in long arithmetic.
        f.set(null, f.getLong(null) - minutes * 60_000L);
    }

    @Test
    public void connectWaitsForZeroing() {
        // With ZEROING at 1 the test expects connect to stop at ZEROING with the sensor switched
        // on, and a reading in that state to fail within one second.
        sensor.setByte(ZEROING, 1);
        List<ConnectCodeConstants> codes = new CopyOnWriteArrayList<>();
        manager.scanAndConnect(NAMES, codes::add);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(ConnectCodeConstants.ZEROING), codes);
        assertArrayEquals(new byte[]{1}, sensor.value(ON_OFF));
        assertEquals("busy while zeroing", "false 0 ERROR_DEVICE_NOT_READY",
                run(manager::startBreathTestNoRecovery, 1, 3));
        // The sensor sends ppm while it zeroes; the first one that reaches the app ends zeroing.
        waitFor(() -> {
            // The notification is repeated on every poll because notifyPpm only calls back once
            // notifying() sees the app's notifications switched on over a live link.
            sensor.notifyPpm(4);
            return codes.size() == 2;
        });
        assertEquals(ConnectCodeConstants.SUCCESS, codes.get(1));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
    }

    @Test
    public void scanFailsWhenNoSensorHasTheName() {
        List<ConnectCodeConstants> codes = new CopyOnWriteArrayList<>();
        manager.scanAndConnect(new String[]{"nobody"}, codes::add);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(ConnectCodeConstants.ERROR_SCAN_FAILED), codes);
        // A scan that can't start (Bluetooth off) answers once too.
        codes.clear();
        // With the adapter off, the extra passSeconds(1) checks that no second code follows the
        // first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.scanAndConnect(NAMES, codes::add);
        waitFor(() -> !codes.isEmpty());
        passSeconds(1);
        assertEquals(Arrays.asList(ConnectCodeConstants.ERROR_SCAN_FAILED), codes);
    }

    @Test
    public void readsTheDeviceData() {
        connect();
        assertEquals(Integer.valueOf(210), answer(manager::getFirmwareVersion));
        assertEquals("SN-V2-9", answer(manager::getSerialNumber));
        assertEquals(Integer.valueOf(14), answer(manager::getUsage));
        assertEquals(Integer.valueOf(76), answer(manager::getBatteryReading));
        assertEquals("iCO-V2", answer(manager::getDeviceName));
        assertTrue(isConnected());
    }

    @Test
    public void breathTestSettlesOnSevenSteadyReadsFromTheEighth() {
        connect();
        // Reads 1 to 7 only set the baseline; 8 to 14 make the seven steady reads.
        int[] ppm = {12, 13, 11, 12, 11};
        AtomicReference<String> result = start(manager::startBreathTestNoRecovery);
        // Seconds 0 to 12 pass with no answer; by second 20 the test ends with 11, the ppm held
        // from second 4 on.
        assertNull(until(result, 13, ppm));
        assertEquals("true 11 SUCCESS", until(result, 20, ppm));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
    }

    @Test
    public void breathTestGivesUpAfterMaxReadingTime() {
        connect();
        // Each read leaves the +-2 band of the one before, so the count never starts.
        int[] unsteady = alternating(10, 20, 40);
        AtomicReference<String> result = start(manager::startBreathTestNoRecovery);
        // No answer through second 28 and a failure by second 35, so the test places the reading
        // time limit in that window; the reported value is 0.
        assertNull(until(result, 29, unsteady));
        assertEquals("false 0 SUCCESS_FAILED_TO_STABILISE", until(result, 36, unsteady));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
    }

    @Test
    public void secondsTimerEndsWhenTheIntervalStepsPastZero() {
        List<Integer> ticks = new ArrayList<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // Counting down from 7 by 2 gives 5, 3, 1, then -1, which the test expects reported as 0
        // before the finish callback runs.
        new SecondsTimer().setTime(7, 2, ticks::add, () -> done.set(true));
        passSeconds(10);
        assertEquals(Arrays.asList(5, 3, 1, 0), ticks);
        assertTrue(done.get());
    }

    @Test
    public void recoveryPassesAtFivePpmOrLess() {
        connect();
        // A steady 5 passes, so the test treats the five ppm bound as inclusive.
        assertEquals("true 5 SUCCESS", run(manager::handleRecovery, 20, 5));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
    }

    @Test
    public void recoveryWaitsWhenAboveFiveAndPassesOnceLow() {
        connect();
        List<Boolean> recovering = new CopyOnWriteArrayList<>();
        // The listener is expected to report true once while the ppm is too high and false once it
        // has passed.
        manager.getRecoveryListener().getSubscription().subscribe(recovering::add);
        int[] ppm = new int[60];
        Arrays.fill(ppm, 6);
        // Seconds 0 to 19 read 6 and seconds 20 to 59 read 2.
        Arrays.fill(ppm, 20, 60, 2);
        assertEquals("true 2 SUCCESS", run(manager::handleRecovery, 60, ppm));
        assertEquals(Arrays.asList(true, false), recovering);
    }

    @Test
    public void recoveryFailsAndDisconnectsWhenStillHigh() {
        connect();
        // A steady 8 for up to 60 seconds fails with 8 as the value, and the test then expects the
        // link to drop.
        assertEquals("false 8 ERROR_FAILED_TO_RECOVER_TO_LESS_THAN_5PPM", run(manager::handleRecovery, 60, 8));
        waitFor(() -> !isConnected());
    }

    @Test
    public void breathTestRecoversFirstThenReads() {
        connect();
        // startBreathTest runs recovery before the breath reading; a steady 4 passes both within
        // 40 seconds.
        assertEquals("true 4 SUCCESS", run(manager::startBreathTest, 40, 4));
    }

    @Test
    public void sensorSwitchesReachTheSensor() {
        connect();
        // Enable and disable are checked by the byte they leave on ON_OFF, 1 and then 0.
        assertEquals(StatusCodeConstants.SUCCESS, answer(manager::enableSensor));
        assertArrayEquals(new byte[]{1}, sensor.value(ON_OFF));
        assertEquals(StatusCodeConstants.SUCCESS, answer(manager::disableSensor));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
        answer(manager::enableSensor);
        assertEquals(Boolean.TRUE, answer(manager::stopBreathTest));
        assertArrayEquals(new byte[]{0}, sensor.value(ON_OFF));
        // A stopped breath test reads no more and never answers.
        AtomicReference<String> result = start(manager::startBreathTestNoRecovery);
        // until runs from second 0 to 3 here and then from 3 to 20 on the same counter, with no
        // answer in either span.
        assertNull(until(result, 3, 4));
        answer(manager::stopBreathTest);
        assertNull(until(result, 20, 4));
        // With ZEROING set, the test expects enableSensor to refuse and the link to drop.
        sensor.setByte(ZEROING, 1);
        assertEquals(StatusCodeConstants.ERROR_ZEROING_REQUIRED, answer(manager::enableSensor));
        waitFor(() -> !isConnected());
    }

    @Test
    public void trackersReportScanConnectAndDisconnect() {
        List<String> events = new CopyOnWriteArrayList<>();
        manager.getScanTracker().getSubscription().subscribe(b -> events.add("scan " + b));
        manager.getConnectingTracker().getSubscription().subscribe(b -> events.add("connecting " + b));
        manager.getConnectionTracker().getSubscription().subscribe(b -> events.add("connection " + b));
        connect();
        assertEquals(Arrays.asList("scan true", "scan false", "connecting true", "connecting false",
                "connection true", "scan false"), events.subList(0, 6));
        events.clear();
        disconnect();
        // After a disconnect exactly these two events arrive, with no scan events.
        assertEquals(Arrays.asList("connecting false", "connection false"), new ArrayList<>(events));
    }

    @Test
    public void disposeStopsTheRecoveryTimers() {
        connect();
        AtomicReference<String> result = new AtomicReference<>();
        // Recovery is started with no reading fed, disposed after two seconds, and then given
        // twenty more in which no status of any kind may arrive.
        manager.handleRecovery((ok, value, status) -> result.set(status.name()));
        passSeconds(2);
        manager.dispose();
        passSeconds(20);
        assertNull(result.get());
    }
}
