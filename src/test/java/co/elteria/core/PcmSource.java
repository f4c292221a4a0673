/*
 * position advances with every read, inside the array or past its end, and isHeard compares it
 * with the array length plus 1.5 s of samples.
 */
package co.elteria.core;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone under Robolectric: plays 16-bit samples at 44100 Hz in real time, each read
 * waiting for its own length, then silence.
 */
class PcmSource implements ShadowAudioRecord.AudioRecordSource {

    static final int SAMPLE_RATE = 44100;

    private final short[] pcm;
    /**
     * Volatile, since the recording thread advances it while the test thread reads it in isHeard.
     */
    private volatile int position = 0;

    PcmSource(short[] pcm) {
        this.pcm = pcm;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        try {
            // A read of 4410 samples sleeps 4410 × 1000 / 44100 = 100 ms.
            Thread.sleep(size * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size; i++)
            buffer[offset + i] = position + i < pcm.length ? pcm[position + i] : 0;
        position += size;
        return size;
    }

    /**
     * True once the samples, and 1.5 s of silence after them, have been read.
     */
    boolean isHeard() {
        // 44100 × 3 / 2 = 66150 samples of silence.
        return position >= pcm.length + SAMPLE_RATE * 3 / 2;
    }
}
