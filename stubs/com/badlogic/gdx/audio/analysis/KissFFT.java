/*
 * Stand-in for KissFFT of libGDX's gdx-audio extension, which no registry serves. It hands the
 * transform on to JTransforms and has only the members that AppTagCore calls.
 */
package com.badlogic.gdx.audio.analysis;

import org.jtransforms.fft.FloatFFT_1D;

public class KissFFT {

    private final int numSamples;
    private final FloatFFT_1D fft;
    private final float[] data;

    public KissFFT(int numSamples) {
        this.numSamples = numSamples;
        fft = new FloatFFT_1D(numSamples);
        data = new float[numSamples];
    }

    /**
     * Real FFT of the first numSamples samples, scaled to full scale 1 (missing samples count as
     * silence). Writes the magnitude of bin k, k = 0..numSamples/2, to spectrum[k].
     */
    public void spectrum(short[] samples, float[] spectrum) {
        for (int i = 0; i < numSamples; i++)
            data[i] = i < samples.length ? samples[i] / 32768f : 0;

        fft.realForward(data);

        // realForward packs the real parts of bins 0 and n/2 into data[0] and data[1]
        spectrum[0] = Math.abs(data[0]);
        spectrum[numSamples / 2] = Math.abs(data[1]);
        for (int k = 1; k < numSamples / 2; k++)
            spectrum[k] = (float) Math.hypot(data[2 * k], data[2 * k + 1]);
    }

    /**
     * Empty in this stub, unlike libGDX's KissFFT, whose dispose frees its native FFT state.
     */
    public void dispose() {
    }
}
