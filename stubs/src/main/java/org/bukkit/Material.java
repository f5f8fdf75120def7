// Stand-in of Bukkit's Material.
package org.bukkit;

/**
 * Only a handful of Bukkit's materials are defined in this stub.
 */
public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true), GLASS(true), OAK_PLANKS(true),
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
}
