/*
 * Runs the v2 manager's app-facing calls in one Robolectric test against a SensorStandIn preset
 * with a serial number, a battery level, a zeroing byte and a steady 7 ppm. One AtomicInteger
 * counts the callback answers, and each stage waits for a running total before the next one
 * starts. The total is one after scanAndConnect, three once the serial number and battery have
 * both answered, and four after the breath test reports.
 */
package com.dorrezo.icosdk.ble.v2;

import static com.dorrezo.icosdk.ble.Phone.passSeconds;
import static com.dorrezo.icosdk.ble.Phone.waitFor;
import static com.dorrezo.icosdk.ble.v2.SensorStandIn.*;

import com.dorrezo.icosdk.ble.Phone;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The v2 SDK as an app uses it, on the sensor stand-in: connect, read the sensor's serial number
 * and battery, then take a breath reading while the sensor reads a steady 7 ppm.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void connectReadAndTakeABreathReading() {
        SensorStandIn sensor = new SensorStandIn("00:11:22:33:44:10", "iCO-EXAMPLE");
        sensor.setText(SERIAL, "SN-EXAMPLE-1");
        sensor.setInt16(BATTERY, 90);
        sensor.setByte(ZEROING, 0);
        sensor.setInt16(PPM, 7);

        SmokerlyzerBluetoothLeManager manager = SmokerlyzerBluetoothLeManager.build(Phone.setUp());
        // Shared tally of answered callbacks; each wait below checks a running total rather than
        // individual results.
        AtomicInteger answers = new AtomicInteger();
        manager.scanAndConnect(new String[]{"iCO-EXAMPLE"}, code -> {
            System.out.println("scanAndConnect: " + code);
            answers.incrementAndGet();
        });
        // The serial and battery requests go out only after the connect callback has answered, so
        // both reach a connected sensor.
        waitFor(() -> answers.get() == 1);
        manager.getSerialNumber(serial -> {
            System.out.println("serial number: " + serial);
            answers.incrementAndGet();
        });
        // Sent without waiting for the serial answer, so both requests are outstanding together
        // and the next wait needs both of them.
        manager.getBatteryReading(battery -> {
            System.out.println("battery: " + battery);
            answers.incrementAndGet();
        });
        waitFor(() -> answers.get() == 3);
        manager.startBreathTestNoRecovery((stable, ppm, status) -> {
            System.out.println("breath test: stable " + stable + ", " + ppm + " ppm, " + status);
            answers.incrementAndGet();
        });
        // The breath test runs on the simulated clock, so passSeconds moves time on one second at
        // a time until the fourth answer; waitFor only idles the looper and never advances time.
        while (answers.get() < 4) {
            passSeconds(1);
        }
    }
}
