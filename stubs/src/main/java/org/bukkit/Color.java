// Stand-in for Paper 1.21.1's org.bukkit.Color (stubs/): an RGB colour, for dust particles.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF0000);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }
}
