/*
 * Recursive radix-2 FFT. Each call splits the input into even and odd samples, transforms both
 * halves, and combines them with twiddle factors. Length 1 is the base case. An odd length above 1
 * throws, so 12 fails at 3.
 */
package ru.zenvevel.vib.utilites;

/** Быстрое преобразование Фурье (Кули-Тьюки, основание 2). */
public class FFT {

    /**
     * Прямое преобразование X[k] = сумма x[n]·e^(-2πikn/N), без нормировки.
     * Длина массива должна быть степенью двойки (например, 1024).
     */
    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) return new Complex[]{x[0]};
        if (n % 2 != 0) throw new IllegalArgumentException("Длина не степень двойки: " + n);

        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) half[k] = x[2 * k];
        Complex[] even = fft(half);
        // The half array can be reused because the recursive call never returns it: the base case
        // copies into a new array.
        for (int k = 0; k < n / 2; k++) half[k] = x[2 * k + 1];
        Complex[] odd = fft(half);

        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // The twiddle factor e^(−2πik/n). For n = 4 and k = 1 it is −i.
            double angle = -2 * Math.PI * k / n;
            Complex t = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(t);
            y[k + n / 2] = even[k].minus(t);
        }
        return y;
    }
}
