/*
 * Broadcasts each boolean passed to setConnectingState to the observers currently subscribed
 * through getSubscription.
 */
package com.dorrezo.icosdk.ble.v1.Helpers;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class BluetoothConnectingTracker {
    /**
     * A PublishSubject replays nothing, so observers must subscribe before values are set.
     */
    private PublishSubject<Boolean> connectingTriggerSubject = PublishSubject.create();

    public void setConnectingState(boolean bool){
        connectingTriggerSubject.onNext(bool);
    }

    public Observable<Boolean> getSubscription(){
        return connectingTriggerSubject;
    }

}
