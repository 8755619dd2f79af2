/*
 * Accumulates loudness across one check: add() returns a 0–100 meter value for each chunk and
 * updates the counters that heardSound() and clipped() report afterwards.
 */
package com.valvotia.app;

/** Summarises the RMS activity received from Android's microphone pipeline. */
final class MicrophoneLevels {
    private int audibleFrames;
    private boolean clipped;

    int add(short[] samples, int count) {
        if (count <= 0) return 0;
        double sum = 0;
        int peak = 0;
        for (int index = 0; index < count; index += 1) {
            sum += (double) samples[index] * samples[index];
            peak = Math.max(peak, Math.abs(samples[index]));
        }
        double rms = Math.sqrt(sum / count) / 32768.0;
        if (rms >= 0.01) audibleFrames += 1;
        if (peak >= 32100) clipped = true;
        double decibels = 20 * Math.log10(Math.max(rms, 0.000001));
        // Maps -60..0 dB onto 0..100: rms 0.01 is -40 dB, so (20/60)*100 gives 33; silence floors
        // at -120 dB and clamps to 0.
        return (int) Math.max(0, Math.min(100, ((decibels + 60) / 60) * 100));
    }

    boolean heardSound() {
        return audibleFrames >= 3;
    }

    boolean clipped() {
        return clipped;
    }
}
