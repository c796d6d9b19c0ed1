/*
 * Forwards each recovery flag given to setRecovery to observers subscribed through getSubscription
 * at that moment; earlier values are not replayed.
 */
package com.dorrezo.icosdk.ble.v2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Signals recovery state changes to its subscribers.
 */

public class RecoveryListener {

    private PublishSubject<Boolean> recoveryTriggerSubject = PublishSubject.create();

    public void setRecovery(boolean newState) {
        recoveryTriggerSubject.onNext(newState);
    }

    public Observable<Boolean> getSubscription() {
        return recoveryTriggerSubject;
    }
}
