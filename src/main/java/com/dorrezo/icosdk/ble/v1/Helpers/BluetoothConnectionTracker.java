/*
 * Pushes each connection flag given to setConnection, true or false alike, to observers already
 * subscribed through getSubscription.
 */
package com.dorrezo.icosdk.ble.v1.Helpers;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class BluetoothConnectionTracker {
    private PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();
    public void setConnection(boolean bool) {
        disconnectTriggerSubject.onNext(bool);
    }
    /**
     * Typed as Observable, so callers see only the subscribing side.
     */
    public Observable<Boolean> getSubscription(){
        return disconnectTriggerSubject;
    }
}
