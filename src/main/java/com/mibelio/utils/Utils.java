/*
 * Helpers that ask the user to turn on Bluetooth and location. Bluetooth goes through the system
 * enable dialog. Location goes through a Google Play services settings check, and a resolvable
 * failure of that check opens a dialog to fix it. Both answers come back to the activity's
 * onActivityResult under the request codes declared here.
 */
package com.mibelio.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class Utils {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 0x01;
    public static final int REQUEST_ENABLE_LOCATION = 0x02;

    /**
     * Enables bluetooth
     *
     * @param activity calling activity
     */
    public static void enableBluetooth(Activity activity) {
        final Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // A null activity makes this a no-op rather than throwing.
        if (activity != null) {
            activity.startActivityForResult(btIntent, REQUEST_ENABLE_BT);
        }
    }
    public static boolean isLocationOn(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled needs API level 28 or later; the system is asked
        // twice, once to log and once to return.
        Log.d("SMOKERLYZER", "IS LOCATION ENABLED - " + manager.isLocationEnabled());
        return manager.isLocationEnabled();
    }
    /**
     * Enables location services
     *
     * @param activity calling activity
     */
    public static void enableLocation(Activity activity) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // setNeedBle asks that Bluetooth Low Energy scanning be on too, and setAlwaysShow marks
        // location as required, which changes how the dialog is worded.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setNeedBle(true)
                .setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        // The check runs asynchronously, and listeners bound to the activity are removed when it
        // stops.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                GlobalToast.showToastMessage(activity, "Location OnSuccess");
            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only resolvable failures reach the user, as a system dialog whose result comes
                // back with REQUEST_ENABLE_LOCATION; other failures end here without notice.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(activity, REQUEST_ENABLE_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // ignore
                    }
                }
            }
        });
    }

}
