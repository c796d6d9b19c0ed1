/*
 * Runs the React Native module obtained through its package under Robolectric, with a JsSide whose
 * events list is polled. A headset-plug broadcast and a ToneSource given to ShadowAudioRecord
 * supply the input. The test calls listener, waits for three events, prints them and then calls
 * stop.
 */
package com.mibelio.smokerlyzer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * React Native's part, on the bridge stand-in: the module from SmokerlyzerPackage listens to a
 * 1000 Hz tone from the headset jack, and its onProgress events are printed until stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowNativeArray.class}, instrumentedPackages = "com.facebook.react.bridge")
public class ModuleExample {
    @Test
    public void listenToTheSensor() throws Exception {
        JsSide js = new JsSide();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.initializeWithInstance(js.catalystInstance());
        // get(0) is the SmokerlyzerModule, the only entry createNativeModules adds.
        SmokerlyzerModule module = (SmokerlyzerModule) new SmokerlyzerPackage().createNativeModules(reactContext).get(0);

        // Announces a plugged headset with a microphone (state and microphone extras both 1);
        // idling the main looper then delivers it to registered receivers before listening starts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Set after the plug broadcast and before listener is called, so the recording that
        // listener starts reads from this source.
        ShadowAudioRecord.setSource(new ToneSource(41000, 1000));

        module.listener(args -> System.out.println("listener: recording thread " + args[0]));
        // Busy-waits in real time, with no limit, until three events have arrived.
        while (js.events.size() < 3) {
            Thread.sleep(50);
        }
        for (Object[] event : js.events.subList(0, 3)) {
            System.out.println(event[0] + ": " + event[1]);
        }
        // stop answers through a PromiseImpl whose resolve callback prints its first argument and
        // whose reject callback does nothing.
        module.stop(new PromiseImpl(args -> System.out.println("stop resolved: " + args[0]), args -> { }));
    }
}
