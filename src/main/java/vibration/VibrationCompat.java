/*
 * Builds a waveform vibration from alternating off and on timings in milliseconds.
 */
package vibration;

import android.os.VibrationEffect;

public final class VibrationCompat {
    private VibrationCompat() {}

    // -1: play the pattern once.
    public static VibrationEffect createWaveform(long[] timings) {
        // A repeat index of -1 means the pattern plays once.
        return VibrationEffect.createWaveform(timings, -1);
    }
}
