// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
