package com.mibelio.smokerlyzer;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the audio-jack sensor at the microphone: a continuous sine at the frequency that
 * the caller sets, delivered as a microphone would, at the sample rate, for
 * ShadowAudioRecord.setSource.
 */
public class ToneSource implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private final double frequency;
    private long sample;

    public ToneSource(int sampleRate, double frequency) {
        this.sampleRate = sampleRate;
        this.frequency = frequency;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++, sample++) {
            audioData[offsetInShorts + i] = (short) (16000 * Math.sin(2 * Math.PI * frequency * sample / sampleRate));
        }
        try {
            // isBlocking is ignored: every read waits the chunk's duration, unlike a non-blocking
            // AudioRecord read.
            Thread.sleep(sizeInShorts * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
