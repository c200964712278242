/*
 * Computes a Hann-windowed magnitude spectrum of one block of real samples for display. The
 * constructor builds three tables once: a bit-reversal permutation, half-size twiddle factors and
 * the window. magnitudes() then reuses the same re, im and out arrays on every call. Size must be
 * a power of two for the reversal table to be a permutation. The returned array is overwritten by
 * the next call, so one instance serves one caller at a time.
 */
package com.obnerix.app;

/**
 * 内置的极简 FFT：仅用于可视化频谱。
 * Radix-2 时间抽取，预计算蝶形旋转因子 + 位反转表，加 Hann 窗后输出各 bin 的幅度。
 */
public class Fft {
    private final int size;
    private final int levels;
    private final int[] rev;
    private final float[] cos;
    private final float[] sin;
    private final float[] win;
    private final float[] re;
    private final float[] im;
    private final float[] out;

    public Fft(int size) {
        this.size = size;
        // levels is log2(size), the number of index bits to reverse; for example, 1024 gives 10.
        this.levels = (int) (Math.log(size) / Math.log(2));
        this.rev = new int[size];
        for (int i = 0; i < size; i++) {
            int x = i;
            int rv = 0;
            for (int b = 0; b < levels; b++) {
                // Shifts the lowest bit of x into rv, which reverses the index bits. For size 8 (3
                // levels), i = 1 (001) becomes 4 (100) and i = 6 (110) becomes 3 (011).
                rv = (rv << 1) | (x & 1);
                x >>= 1;
            }
            rev[i] = rv;
        }
        this.cos = new float[size / 2];
        this.sin = new float[size / 2];
        for (int i = 0; i < this.cos.length; i++) {
            // The negative angle gives forward-transform twiddles. Only size/2 entries are needed
            // because k * step stays below size/2.
            double angle = -2.0 * Math.PI * i / size;
            cos[i] = (float) Math.cos(angle);
            sin[i] = (float) Math.sin(angle);
        }
        this.win = new float[size];
        for (int i = 0; i < size; i++) {
            // The window is computed over size - 1, so the first and last samples get weight 0 and
            // the centre gets about 1.
            win[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (size - 1)));
        }
        this.re = new float[size];
        this.im = new float[size];
        this.out = new float[size / 2];
    }

    /** 对实数样本做 FFT，返回 [0, size/2) bin 的幅度（归一化） */
    public float[] magnitudes(float[] samples) {
        for (int i = 0; i < size; i++) {
            int s = rev[i];
            // Storing at rev[i] applies the bit-reversal permutation while loading, so the
            // butterflies below can run in place. Input shorter than size is zero-padded, and
            // samples beyond size are ignored.
            re[s] = (i < samples.length ? samples[i] : 0f) * win[i];
            im[s] = 0f;
        }
        for (int span = 2; span <= size; span <<= 1) {
            int half = span >> 1;
            // step maps k onto the twiddle table. At span 2, step is size/2 and only k = 0 (weight
            // 1) is used. At span = size, step is 1 and every entry is used.
            int step = size / span;
            for (int offset = 0; offset < size; offset += span) {
                for (int k = 0; k < half; k++) {
                    float wr = cos[k * step];
                    float wi = sin[k * step];
                    int a = offset + k;
                    int b = a + half;
                    // Computes element b times the twiddle before either slot changes. b then
                    // takes the old a minus that product, and a takes the sum.
                    float tr = re[b] * wr - im[b] * wi;
                    float ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        for (int i = 0; i < size / 2; i++) {
            // Only the first half of the bins is kept because a real input's spectrum is mirrored.
            // Dividing by size/2 scales the result; for size 1024 each magnitude is divided by
            // 512.
            out[i] = (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]) / (size / 2f);
        }
        return out;
    }
}
