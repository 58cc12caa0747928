/*
 * Checks FFT.fft on 1024 samples of an offset 0.5 plus a sine of amplitude 3 at 32 cycles,
 * comparing each bin's magnitude divided by n.
 */
package ru.zenvevel.vib.utilites;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {

    @Test
    public void sineOfKnownAmplitudeFallsIntoItsBin() {
        int n = 1024;
        Complex[] x = new Complex[n];
        for (int i = 0; i < n; i++) x[i] = new Complex(0.5 + 3 * Math.sin(2 * Math.PI * 32 * i / n), 0);

        Complex[] spectrum = FFT.fft(x);

        assertEquals(n, spectrum.length);
        for (int k = 0; k < n; k++) {
            double magnitude = Math.hypot(spectrum[k].re(), spectrum[k].im()) / n;
            // The offset gives 0.5 at bin 0, and the sine's amplitude 3 splits as 1.5 between bin
            // 32 and its mirror, bin 992.
            double expected = k == 0 ? 0.5 : k == 32 || k == n - 32 ? 1.5 : 0;
            assertEquals("bin " + k, expected, magnitude, 1e-9);
        }
        // sin has its whole component in the imaginary part: X[32] = -i·A·N/2.
        assertEquals(-1.5 * n, spectrum[32].im(), 1e-6);
    }
}
