/*
 * Holds a single process-wide AudioRecord. The first getInstance call creates it with the given
 * settings, and later calls return that same object, whatever arguments they pass.
 */
package com.mibelio.vincere_audio_record;

import android.media.AudioRecord;

public class VincereAudioRecord {
    /**
     * Stays null until the first getInstance call, and nothing here ever clears it.
     */
    private static AudioRecord AudioRecordInstance;

    private VincereAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        if (AudioRecordInstance == null) {
            AudioRecordInstance = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        }
    }

    public static AudioRecord getInstance(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        if (AudioRecordInstance == null)
        {
            AudioRecordInstance = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        }
        return AudioRecordInstance;
    }

}
