// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
