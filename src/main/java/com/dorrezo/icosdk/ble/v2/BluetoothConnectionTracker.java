/*
 * Delivers connection changes to getSubscription subscribers; SmokerlyzerBle sets true after
 * service discovery succeeds and false on a connection error or when the connection stream
 * completes.
 */
package com.dorrezo.icosdk.ble.v2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Used to observe and signal connection changes
 */

public class BluetoothConnectionTracker {

    private PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();

    public void setConnection(boolean newState) {
        disconnectTriggerSubject.onNext(newState);
    }

    public Observable<Boolean> getSubscription() {
        return disconnectTriggerSubject;
    }
}
