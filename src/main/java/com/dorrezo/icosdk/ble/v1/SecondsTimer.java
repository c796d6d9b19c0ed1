package com.dorrezo.icosdk.ble.v1;

import android.os.Handler;

class SecondsTimer {

    public  interface TickCallback{

        void onTick(int secondsUntilFinished);

    }

   public interface CompletionCallback {

        void onComplete();

    }


    /**
     * Handler() binds to the looper of the constructing thread, so ticks and completion run on
     * that thread.
     */
    private Handler handler = new Handler();
    private int currentSeconds;
    private long debugTimestamp;

    public void  setTime(int seconds, int interval, TickCallback tc, final CompletionCallback cc) {

        // Only a seconds value below interval and divisible by it is rejected, which means zero
        // alone; other mismatches pass, and the last step stops at zero.
        if(seconds < interval && (seconds % interval == 0)) {return;} //Check to see that this is possible

        // Clearing first drops any countdown still pending, so one timer runs at a time.
        clear();

        currentSeconds = seconds;
        final int delayMillis = interval*1000;
        debugTimestamp = System.currentTimeMillis();

        handler.postDelayed(new Runnable() {
            public void run() {

                currentSeconds = Math.max(currentSeconds - interval, 0);
                tc.onTick(currentSeconds);
                // The count never passes zero; with seconds 10 and interval 3 it goes 7, 4, 1, 0
                // and completes.
                if (currentSeconds == 0) {
                    debugTimestamp = System.currentTimeMillis() - debugTimestamp;
                    cc.onComplete();
                } else {
                    handler.postDelayed(this, delayMillis);
                }
            }
        }, delayMillis);
    }

    public void  setTime(int seconds, CompletionCallback cc) {

        // One tick equal to the whole duration, so completion fires once after seconds.
        setTime(seconds, seconds, new TickCallback() {
            @Override
            public void onTick(int secondsUntilFinished) {
                //Ignore ticks
            }
        },cc);
    }

    public void clear() {
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
