package com.dorrezo.icosdk.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The phone as a user has it set up for the sensor, and waiting on the app's threads. */
public final class Phone {
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The API 31+ permissions and fine location are both granted, so permissionsGranted passes
        // at any SDK level.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        return app;
    }

    /** Runs the main looper until the condition holds, while other threads do their part. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time before the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs only tasks that are already due. It never moves the clock, so delayed tasks
            // keep waiting.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short real sleep lets other threads post their answers.
            pause(2);
        }
    }

    /** Moves the clock on a second at a time, letting the app's threads answer in between. */
    public static void passSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Moves the main looper's clock by one second and runs what fell due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Ends after three 10 ms pauses in a row with nothing new on the looper.
            for (int quiet = 0; quiet < 3; quiet++) {
                pause(10);
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    // New work resets the count. The loop's increment brings -1 back to 0.
                    quiet = -1;
                }
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test.
            throw new AssertionError(e);
        }
    }

    private Phone() {
    }
}
