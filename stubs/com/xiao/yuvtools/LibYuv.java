package com.xiao.yuvtools;

/**
 * Stand-in for the native LibYuv library, which is not served: the one conversion that
 * SplitThread calls, in plain Java.
 */
public class LibYuv {
    /**
     * Converts packed UYVY (U, Y0, V, Y1 for each two pixels) to ARGB with BT.601 video-range
     * coefficients. As libyuv does, ARGB is written B, G, R, A in memory, A being 255.
     */
    public void UYVY_TO_ARGB(byte[] src, byte[] dst, int width, int height) {
        for (int i = 0; i < width * height / 2; i++) {
            int u = (src[i * 4] & 0xFF) - 128;
            int v = (src[i * 4 + 2] & 0xFF) - 128;
            for (int k = 0; k < 2; k++) {
                int c = 298 * ((src[i * 4 + 1 + k * 2] & 0xFF) - 16) + 128;
                int o = (i * 2 + k) * 4;
                dst[o] = clamp((c + 516 * u) >> 8);
                dst[o + 1] = clamp((c - 100 * u - 208 * v) >> 8);
                dst[o + 2] = clamp((c + 409 * v) >> 8);
                dst[o + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
