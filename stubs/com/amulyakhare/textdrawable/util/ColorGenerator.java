// Stand-in for the text drawable library's colour picker: a fixed palette of dark colours
// (white text stays readable), chosen by the key's hash so that one key always gets one colour.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {
    public static final ColorGenerator c = new ColorGenerator(new int[]{
            0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF512DA8, 0xFF303F9F, 0xFF1976D2,
            0xFF00796B, 0xFF388E3C, 0xFFE64A19, 0xFF5D4037, 0xFF455A64, 0xFFEF6C00
    });

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
