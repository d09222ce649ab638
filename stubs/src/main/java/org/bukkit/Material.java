// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit;

/**
 * Only a few of Paper's materials, so most real names fail valueOf here.
 */
public enum Material {
    WHEAT,
    CARROTS,
    POTATOES,
    BEETROOTS,
    NETHER_WART,
    PUMPKIN,
    MELON,
    STONE,
    COBBLESTONE,
    DIRT,
    GRASS_BLOCK,
    SAND,
    GRAVEL,
    OAK_LOG,
    OAK_PLANKS,
    COAL_ORE,
    IRON_ORE,
    DIAMOND_ORE,
    GLASS,
    BRICKS
}
