/*
 * Carries connecting-state changes from setConnectingState to subscribers of getSubscription;
 * SmokerlyzerBle sends true when a connect begins and false once service discovery succeeds, fails
 * or the link ends.
 */
package com.dorrezo.icosdk.ble.v2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Used to observe and signal connecting state changes
 */

public class BluetoothConnectingTracker {

    private PublishSubject<Boolean> connectingTriggerSubject = PublishSubject.create();

    public void setConnectingState(boolean newState) {
        connectingTriggerSubject.onNext(newState);
    }

    public Observable<Boolean> getSubscription() {
        return connectingTriggerSubject;
    }
}
