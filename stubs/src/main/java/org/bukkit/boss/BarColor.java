// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.boss;

public enum BarColor {
    BLUE,
    GREEN,
    PINK,
    PURPLE,
    RED,
    WHITE,
    YELLOW
}
