/*
 * Forwards scan-state booleans from setScanState to current subscribers of getSubscription;
 * nothing is stored or replayed for late subscribers.
 */
package com.dorrezo.icosdk.ble.v1.Helpers;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class BluetoothScanTracker {
    private PublishSubject<Boolean> stopTriggerSubject = PublishSubject.create();
    public void setScanState(boolean bool){
        stopTriggerSubject.onNext(bool);
    }
    public Observable<Boolean> getSubscription() {
        return stopTriggerSubject;
    }
}
