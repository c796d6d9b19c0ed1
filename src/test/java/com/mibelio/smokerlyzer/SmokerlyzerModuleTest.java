/*
 * Tests SmokerlyzerModule, obtained from SmokerlyzerPackage, under Robolectric, with JsSide
 * standing in for the JS bridge so that every emitted event lands in js.events. listenTo feeds a
 * synthetic tone into the shadowed AudioRecord, starts the listener, waits up to 20 seconds of
 * wall-clock time for the first onProgress event, stops, checks that no further events come, and
 * returns the reported mean_frequency. The other tests drive the headset-plug broadcast and the
 * audio stream volumes.
 */
package com.mibelio.smokerlyzer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mibelio.vincere_audio_record.VincereAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowNativeArray.class}, instrumentedPackages = "com.facebook.react.bridge")
public class SmokerlyzerModuleTest {
    private final JsSide js = new JsSide();
    private ReactApplicationContext reactContext;
    private SmokerlyzerModule module;

    @Before
    public void setUp() {
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.initializeWithInstance(js.catalystInstance());
        // The module is taken as the first one the package creates; the tone test builds a new one
        // before each further listen so that each starts fresh.
        module = (SmokerlyzerModule) new SmokerlyzerPackage().createNativeModules(reactContext).get(0);
    }

    private int listenTo(double frequency) throws Exception {
        // 41000 also serves as the sample rate in the bin arithmetic used by the third tone.
        ShadowAudioRecord.setSource(new ToneSource(41000, frequency));
        List<Object> state = new ArrayList<>();
        module.listener(args -> state.add(args[0]));
        // The listener is expected to call back once, before it returns.
        assertEquals(1, state.size());
        long end = System.currentTimeMillis() + 20000;
        while (js.events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<Object> stopped = new ArrayList<>();
        module.stop(new PromiseImpl(args -> stopped.add(args[0]), args -> fail("rejected")));
        // The stop promise is expected to resolve with false.
        assertEquals(false, stopped.get(0));
        Object[] event = js.events.get(0);
        assertEquals("onProgress", event[0]);
        JavaOnlyMap data = (JavaOnlyMap) event[1];
        assertFalse(data.getBoolean("deviceStatus"));
        // The loop ends after the block it is reading: no event comes after that.
        Thread.sleep(500);
        int count = js.events.size();
        Thread.sleep(600);
        assertEquals(count, js.events.size());
        js.events.clear();
        // mean_frequency arrives as a string and is parsed here.
        return Integer.parseInt(data.getString("mean_frequency"));
    }

    @Test
    public void listenerReportsTheToneAndStopEndsIt() throws Exception {
        // Each tone must come back within 15 Hz.
        assertEquals(1000, listenTo(1000), 15);
        module = (SmokerlyzerModule) new SmokerlyzerPackage().createNativeModules(reactContext).get(0);
        assertEquals(2500, listenTo(2500), 15);
        // A sine on bin 100 gives coefficients that are negative or zero: the peak is the largest
        // one in size.
        module = (SmokerlyzerModule) new SmokerlyzerPackage().createNativeModules(reactContext).get(0);
        // 100 * 41000 / 4096.0 is about 1000.98 Hz, which puts the tone on bin 100 of a 4096-point
        // transform at that rate.
        assertEquals(1001, listenTo(100 * 41000 / 4096.0), 15);
        // A stop that comes before the recording thread has run ends it all the same.
        module.listener(args -> { });
        module.stop(new PromiseImpl(args -> { }, args -> fail("rejected")));
        Field field = SmokerlyzerModule.class.getDeclaredField("recordingThread");
        field.setAccessible(true);
        Thread recording = (Thread) field.get(module);
        recording.join(2000);
        assertFalse(recording.isAlive());
        assertEquals("the microphone is let go", AudioRecord.RECORDSTATE_STOPPED,
                VincereAudioRecord.getInstance(0, 0, 0, 0, 0).getRecordingState());
    }

    private String status() {
        List<Object> status = new ArrayList<>();
        module.getDeviceStatus(args -> status.add(args[0]));
        // The two callbacks give the status as a two-element list string, such as "[true, true]".
        module.something(args -> status.add(args[1]));
        return status.toString();
    }

    private void plug(int state, int microphone) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", microphone));
        // The main looper is idled so that the broadcast receiver has run before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceStatusFollowsTheHeadsetJack() {
        assertEquals("[false, false]", status());
        plug(1, 0);
        assertEquals("without a microphone", "[false, false]", status());
        plug(1, 1);
        assertEquals("[true, true]", status());
        plug(0, 1);
        assertEquals("[false, false]", status());
    }

    @Test
    public void maxTurnsEveryStreamUp() {
        AudioManager audio = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM,
                AudioManager.STREAM_VOICE_CALL};
        for (int stream : streams) {
            // Every stream starts at 1 so that a raise by max shows in the comparison.
            audio.setStreamVolume(stream, 1, 0);
        }
        module.max();
        for (int stream : streams) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }
    }
}
