package com.mibelio.smokerlyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mibelio.vincere_audio_record.VincereAudioRecord;

import java.util.Arrays;
import java.util.Comparator;

/**
 * React Native module that records microphone audio, takes an FFT of each block and emits the
 * dominant frequency as "onProgress" events.
 */
public class SmokerlyzerModule extends ReactContextBaseJavaModule {
    private final ReactContext reactContext;
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private Thread recordingThread;
    public volatile boolean threadRunning;
    int sampleRate = 41000;
    int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    int bufferSize, blockSize = 4096;
    boolean started = false;
    boolean CANCELLED_FLAG = false;
    /**
     * Recomputed in listener and recording; this is only the starting value.
     */
    double sampleRateOverBlockSize = (double) sampleRate / blockSize;
    boolean sampleRateUnsupported = false;
    Integer[] recentReadings = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    double recentReadingLength = recentReadings.length;
    int counter = 0;
    int recentReadingPosition = 0;
    Integer[] recentReadings2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    double recentReadingLength2 = recentReadings2.length;
    int recentReadingPosition2 = 0;
    private boolean isDeviceMode = false;



    public SmokerlyzerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered for the application context until invalidate; isDeviceMode stays false until
        // the first headset-plug broadcast arrives.
        reactContext.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Called when React Native tears the module down, as on a reload that makes a new one.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        reactContext.getApplicationContext().unregisterReceiver(mReceiver);
    }

    private boolean deviceStatus() {
        return isDeviceMode;
    }
    private void maximizeVolume() {
        AudioManager audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        int[] streamTypes = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};

        for (int stream : streamTypes) {
            int maxVolume = audioManager.getStreamMaxVolume(stream);
            audioManager.setStreamVolume(stream, maxVolume, 0);
        }
    }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                Log.d("AUDIO", "Headset jack plugged in state: " + intent.getIntExtra("state", -1));
                Log.d("AUDIO", "Headset microphone: " + intent.getIntExtra("microphone", -1));

                int hasMicrophone = intent.getIntExtra("microphone", -1);
                int pluggedIn = intent.getIntExtra("state", -1);

                // Check if microphone is available and device is plugged in
                if (hasMicrophone == 1 && pluggedIn == 1) {
                    isDeviceMode = true;
                } else {
                    isDeviceMode = false;
                }
            }
        }
    };

    @ReactMethod
    public void getDeviceStatus(Callback callback) {
        callback.invoke(deviceStatus());
    }

    @ReactMethod
    public void max(){
        maximizeVolume();
    }

    @ReactMethod
    public void something(Callback callback) {
        callback.invoke(null, deviceStatus());
    }
    @ReactMethod
    public void stop(Promise promise) {
        // The recording loop checks this flag on each pass, so it stops after the current read
        // returns and then stops the recorder; the promise always resolves with false.
        threadRunning = false;
        promise.resolve(threadRunning);
    }

    @ReactMethod
    public void listener(Callback callback) {
        // A session still running ends first, so one thread at a time uses the recorder and the
        // shared readings.
        threadRunning = false;
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sampleRateOverBlockSize = sampleRate / blockSize;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);
        // The recorder is a shared singleton, so the parameters here only take effect on the first
        // call.
        final AudioRecord audioRecord = VincereAudioRecord.getInstance(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                channelConfiguration, audioEncoding, bufferSize);

        audioRecord.startRecording();
        // Set before the thread starts, so a stop() at any time after this call ends the loop.
        threadRunning = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recording(audioRecord);
            }
        }, "RecordingThread");
        recordingThread.start();
        // Reports the thread state right after start(), which may still be an early state.
        callback.invoke(recordingThread.getState().name());
    }

    private void recording(AudioRecord audioRecord) {
        int blocksize = blockSize;
        short[] buffer = new short[blocksize];
        double[] toTransform = new double[blocksize];
        RealDoubleFFT transformer = new RealDoubleFFT(blocksize);
        while (threadRunning) {
            int bufferReadResult = audioRecord.read(buffer, 0, blocksize);
            if (bufferReadResult > 0) {
                // A short read resizes the buffers and the FFT to the returned count and skips
                // that block, so later reads ask for exactly that many samples.
                if (blocksize != bufferReadResult){
                    blockSize = bufferReadResult;
                    blocksize = bufferReadResult;
                    buffer =  new short[blocksize];
                    toTransform = new double[blocksize];
                    transformer = new RealDoubleFFT(blocksize);
                    Log.i("maxBlocksize", Integer.toString(blockSize));
                    continue;
                }

            } else {
                // Shrink the block size step by step while reads keep failing
                if (blocksize > 1024) {
                    if (blocksize != bufferReadResult) {
                        blocksize -= 8;
                        blockSize = blocksize;
                        buffer = new short[blocksize];
                        toTransform = new double[blocksize];
                        transformer = new RealDoubleFFT(blocksize);
                        Log.i("maxBlocksize", Integer.toString(blockSize));
                        continue;
                    }
                }
            }
            if (bufferReadResult > 0) {

                for (int i = 0; i < blocksize && i < bufferReadResult; i++) {
                    toTransform[i] = buffer[i] / 32768.0; // signed 16 bit
                }
                transformer.ft(toTransform);
                // Integer division; the result is stored but not used within this loop.
                sampleRateOverBlockSize = sampleRate / bufferReadResult;
                double max = -150.0;
                int argmax = 0;
                double currentVal;

                // Scans every coefficient, not just the samples read, since the arrays are sized
                // to blocksize.
                for (int i = 0; i < toTransform.length; i++) {
                    // The peak is the largest coefficient in size, whatever its sign, which
                    // depends on the tone's phase. Multiplying by 10 preserves the ordering, and
                    // every size is above the starting max of -150.
                    currentVal = Math.abs(toTransform[i]) * 10;

                    if (currentVal > max) {
                        max = currentVal;
                        argmax = i;
                    }
                }
                // Frequency of the peak bin: with sampleRate 41000 and 4096 samples, 41000 / 2 /
                // 4096 is about 5.005, so bin 100 reports 500.
                double scaled = (double) sampleRate / 2 / bufferReadResult * argmax;
                counter++;
                recentReadings[recentReadingPosition] = (int) scaled;
                recentReadings2[recentReadingPosition2] = (int) scaled;
                recentReadingPosition++;
                recentReadingPosition2++;
                // Emits every fifth reading once 20 have been taken, so the first event waits
                // until the 20-slot window has been filled once.
                if (recentReadingPosition % 5 == 0 && counter >= 20) {
                    // A sorted copy, so the ring buffer keeps its order and each write replaces
                    // the oldest reading.
                    Integer[] sortedReadings = recentReadings.clone();
                    Arrays.sort(sortedReadings, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer o1, Integer o2) {
                            return o1 - o2;
                        }
                    });
                    WritableMap params = Arguments.createMap();
                    // Index 9 of the sorted 20 values is the lower middle, so the "mean_frequency"
                    // sent is actually a median-like value.
                    params.putString("mean_frequency", Integer.toString(sortedReadings[9]));
                    params.putBoolean("deviceStatus", deviceStatus());
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onProgress", params);
                    // Resetting to 300 keeps counter far from int overflow while staying at or
                    // above the 20-reading threshold.
                    if (counter > 100000) {
                        counter = 300;
                    }
                }
                // Both windows wrap independently; recentReadings holds 20 slots and
                // recentReadings2 holds 10.
                if (recentReadingPosition == recentReadingLength) {
                    recentReadingPosition = 0;
                }
                if (recentReadingPosition2 == recentReadingLength2) {
                    recentReadingPosition2 = 0;
                }


            }
        }
        // The loop has ended, so the microphone is let go until the next listener starts it.
        audioRecord.stop();
    }

    @Override
    public String getName() {
        return "Smokerlyzer";
    }
}
