/*
 * Tests helpers in com.mibelio.utils against a Robolectric activity, with Bluetooth on and
 * PlayServicesStandIn shadowing the location settings API. The checks cover a toast replacing the
 * last one, the system request to enable Bluetooth, the location setting, and the location-enable
 * flow in both states.
 */
package com.mibelio.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.class, instrumentedPackages = "com.google.android.gms.location")
public class UtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void location(boolean on) {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void aNewToastReplacesTheLast() {
        GlobalToast.showToastMessage(activity, "first");
        Toast first = ShadowToast.getLatestToast();
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, first.getDuration());
        GlobalToast.showToastMessage(activity, "second", Toast.LENGTH_LONG);
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Showing the second toast must cancel the first.
        assertTrue(shadowOf(first).isCancelled());
    }

    @Test
    public void enableBluetoothAsksTheSystem() {
        Utils.enableBluetooth(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(Utils.REQUEST_ENABLE_BT, request.requestCode);
        // A null activity must return without throwing.
        Utils.enableBluetooth(null);
    }

    @Test
    public void isLocationOnFollowsTheSetting() {
        location(true);
        assertTrue(Utils.isLocationOn(activity));
        location(false);
        assertFalse(Utils.isLocationOn(activity));
    }

    @Test
    public void enableLocationToastsWhenOnAndAsksToResolveWhenOff() {
        location(true);
        Utils.enableLocation(activity);
        // The settings check answers through the main looper, so the looper is idled before the
        // toast and request are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location OnSuccess", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        location(false);
        Utils.enableLocation(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Utils.REQUEST_ENABLE_LOCATION, request.requestCode);
        // With FLAG_NO_CREATE, getActivity only returns a PendingIntent that already exists for
        // this intent, so the comparison shows that the request came from the location-settings
        // screen.
        PendingIntent settings = PendingIntent.getActivity(activity, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertEquals(settings.getIntentSender(), request.intentSender);
        // Only one toast in all: when location is off, no toast is shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
