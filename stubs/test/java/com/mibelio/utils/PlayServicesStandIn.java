/*
 * Answers location-settings checks by reading LocationManager and the Bluetooth adapter directly,
 * and recovers the setNeedBle flag by writing the request to a Parcel and walking its SafeParcel
 * fields until field 3 appears.
 */
package com.mibelio.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app, which answers the location-settings check and can't
 * run here. It shadows LocationServices.getSettingsClient and decides from the device's real
 * state: the request is met when location is on and, with setNeedBle, Bluetooth is on. Otherwise
 * the task fails with a ResolvableApiException whose resolution opens the location settings.
 */
@Implements(LocationServices.class)
public class PlayServicesStandIn implements SettingsClient {
    /** The SafeParcel field of LocationSettingsRequest that carries setNeedBle. */
    private static final int NEED_BLE_FIELD = 3;

    private final Context context;

    public PlayServicesStandIn() {
        this(null);
    }

    private PlayServicesStandIn(Context context) {
        this.context = context;
    }

    @Implementation
    public static SettingsClient getSettingsClient(Activity activity) {
        return new PlayServicesStandIn(activity);
    }

    @Override
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean locationOn = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
        boolean bluetoothOn = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
        if (locationOn && (bluetoothOn || !needsBle(request))) {
            LocationSettingsStates states = new LocationSettingsStates(true, true, bluetoothOn, true, true, true);
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings need changing", settings)));
    }

    /** Reads the request as the Play services app receives it, parcelled. */
    private static boolean needsBle(LocationSettingsRequest request) {
        Parcel parcel = Parcel.obtain();
        try {
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == NEED_BLE_FIELD) {
                    return SafeParcelReader.readBoolean(parcel, header);
                }
                SafeParcelReader.skipUnknownField(parcel, header);
            }
            return false;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        // Gives null in this stub, whereas a SettingsClient from Play services returns its API
        // key.
        return null;
    }
}
