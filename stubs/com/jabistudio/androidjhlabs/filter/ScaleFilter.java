// Stand-in for the Android port of the JH Labs image filters (com.jabistudio.androidjhlabs),
// which no registry serves: a small working replacement. Resamples ARGB pixels to a new size
// (box average when shrinking, nearest pixel when growing).
package com.jabistudio.androidjhlabs.filter;

public class ScaleFilter {
    private final int width;
    private final int height;

    public ScaleFilter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int[] filter(int[] src, int w, int h) {
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int y0 = y * h / height;
            int y1 = Math.max(y0 + 1, (y + 1) * h / height);
            for (int x = 0; x < width; x++) {
                int x0 = x * w / width;
                int x1 = Math.max(x0 + 1, (x + 1) * w / width);
                long a = 0, r = 0, g = 0, b = 0;
                int n = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int p = src[sy * w + sx];
                        a += (p >>> 24) & 0xff;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                dst[y * width + x] = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
            }
        }
        return dst;
    }
}
