// Stand-in for Paper 1.21.1's org.bukkit.Particle (stubs/): the particles FenteDor spawns.
package org.bukkit;

public enum Particle {
    FLAME, CRIT, SPLASH, HAPPY_VILLAGER, CLOUD, PORTAL, SOUL, SOUL_FIRE_FLAME, EXPLOSION, SNOWFLAKE, DUST, LAVA, BUBBLE, ENCHANT;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
