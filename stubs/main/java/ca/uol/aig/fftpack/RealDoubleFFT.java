package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the FFTPACK Java port's RealDoubleFFT, which no registry serves. The forward real
 * transform is done by JTransforms; this class only reorders its output into FFTPACK's layout:
 * x[0] the sum, x[2k-1] and x[2k] the real and imaginary parts of bin k, and for even n x[n-1]
 * the term at n/2.
 */
public class RealDoubleFFT {
    private final int n;
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n) {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
    }

    public void ft(double[] x) {
        fft.realForward(x);
        if (n < 2) {
            return;
        }
        // JTransforms keeps in x[1] the term that FFTPACK puts last.
        double last = x[1];
        System.arraycopy(x, 2, x, 1, n - 2);
        x[n - 1] = last;
    }
}
