// Stand-in for the Android port of the JH Labs image filters (com.jabistudio.androidjhlabs),
// which no registry serves: a small working replacement. Floyd-Steinberg error diffusion that
// brings each of R, G, B (or the grey level without colour dither) to `levels` evenly spaced
// values; alpha is kept.
package com.jabistudio.androidjhlabs.filter;

public class DiffusionFilter {
    private boolean colorDither = true;
    private int levels = 2;

    public void setColorDither(boolean colorDither) {
        this.colorDither = colorDither;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    public int[] filter(int[] src, int w, int h) {
        int n = w * h;
        int[][] ch = new int[3][n];
        for (int i = 0; i < n; i++) {
            int p = src[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (!colorDither) {
                r = g = b = (r * 77 + g * 151 + b * 28) >> 8;
            }
            ch[0][i] = r;
            ch[1][i] = g;
            ch[2][i] = b;
        }
        int top = Math.max(2, levels) - 1;
        for (int c = 0; c < 3; c++) {
            int[] v = ch[c];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    int old = Math.max(0, Math.min(255, v[i]));
                    int q = (old * top + 127) / 255 * 255 / top;
                    v[i] = q;
                    int err = old - q;
                    if (x + 1 < w) {
                        v[i + 1] += err * 7 / 16;
                    }
                    if (y + 1 < h) {
                        if (x > 0) {
                            v[i + w - 1] += err * 3 / 16;
                        }
                        v[i + w] += err * 5 / 16;
                        if (x + 1 < w) {
                            v[i + w + 1] += err / 16;
                        }
                    }
                }
            }
        }
        int[] dst = new int[n];
        for (int i = 0; i < n; i++) {
            dst[i] = (src[i] & 0xff000000) | ch[0][i] << 16 | ch[1][i] << 8 | ch[2][i];
        }
        return dst;
    }
}
