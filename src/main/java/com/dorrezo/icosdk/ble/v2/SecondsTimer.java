package com.dorrezo.icosdk.ble.v2;

import android.os.Handler;

class SecondsTimer {

    private Handler handler;

    private int currentSeconds;

    private long debugTimestamp;

    public SecondsTimer() {
        // A Handler made without a Looper binds to the calling thread's looper, so this must be
        // constructed on a thread that has one.
        handler = new Handler();
    }

    /**
     * Counts down from {@code seconds}, ticking every {@code interval} seconds, and completes at zero.
     * @param seconds the starting number of seconds
     * @param interval the tick interval in seconds
     * @param tc called on every tick with the remaining seconds
     * @param cc called when the countdown reaches zero
     */
    public void setTime(int seconds, int interval, TickCallback tc, CompletionCallback cc) {
        // Rejects only seconds below interval that are still a multiple of it, which covers zero
        // with a positive interval. Zero interval throws ArithmeticException here.
        if ((seconds < interval) && (seconds % interval == 0)) {
            return;
        }
        // Removes every pending post on this handler, so a second setTime replaces the running
        // countdown.
        clear();
        currentSeconds = seconds;
        int intervalMilliseconds = interval * 1000;
        // debugtimestamp start
        debugTimestamp = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Counts down by interval; when seconds is not a multiple of interval the last step
                // stops at zero.
                currentSeconds = Math.max(currentSeconds - interval, 0);

                tc.onTick(currentSeconds);
                // Completion needs an exact zero, e.g. 10 seconds with interval 5 ticks at 5, then
                // at 0 and completes.
                if (currentSeconds == 0) {
                    // debug timestamp end
                    debugTimestamp = System.currentTimeMillis() - debugTimestamp;
                    cc.onComplete();
                } else {
                    // Reposts the same Runnable, so clear() stops the chain by removing it.
                    handler.postDelayed(this, intervalMilliseconds);
                }
            }
        }, intervalMilliseconds);
    }

    public void setTime(int seconds, CompletionCallback cc) {
        // A single tick after the full duration, then completion; seconds of zero gives interval
        // zero and throws.
        setTime(seconds, seconds, tick -> {
        }, cc);
    }

    public void clear() {
        // Effectively stops the timer
        handler.removeCallbacksAndMessages(null);
    }

    public interface TickCallback {
        void onTick(int toGo);
    }

    public interface CompletionCallback {
        void onComplete();
    }
}
