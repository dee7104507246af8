package com.talnetor.fireengineer.common;

/**
 * ARGB colour between a start and an end colour, channel by channel.
 */
public class ColorTransition {
    private final int startColor;
    private final int endColor;

    public ColorTransition(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * The fraction is clamped to 0..1 and all four 8-bit channels, alpha included, are
     * interpolated separately. Each channel stays within 0..255, so the OR never spills into a
     * neighbour. For example, 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF808080.
     */
    public int getValue(float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (startColor >>> shift) & 0xff;
            int to = (endColor >>> shift) & 0xff;
            color |= (from + Math.round((to - from) * f)) << shift;
        }
        return color;
    }
}
