/*
 * Immutable complex number: each operation builds a new object and never changes its operands.
 */
package ru.zenvevel.vib.utilites;

/** Комплексное число для быстрого преобразования Фурье. */
public class Complex {

    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /** Действительная часть. */
    public double re() {
        return re;
    }

    /** Мнимая часть. */
    public double im() {
        return im;
    }

    public Complex plus(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex minus(Complex b) {
        return new Complex(re - b.re, im - b.im);
    }

    public Complex times(Complex b) {
        // Uses (a+bi)(c+di) = (ac−bd) + (ad+bc)i.
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }
}
