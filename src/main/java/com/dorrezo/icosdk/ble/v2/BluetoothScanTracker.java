/*
 * Relays scan state to getSubscription subscribers: SmokerlyzerBle sends true when a scan starts
 * and false when it ends or a connection attempt settles.
 */
package com.dorrezo.icosdk.ble.v2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Track scan state
 */

public class BluetoothScanTracker {

    private PublishSubject<Boolean> stopTriggerSubject = PublishSubject.create();

    public void setScanState(boolean newState) {
        stopTriggerSubject.onNext(newState);
    }

    public Observable<Boolean> getSubscription() {
        return stopTriggerSubject;
    }
}
