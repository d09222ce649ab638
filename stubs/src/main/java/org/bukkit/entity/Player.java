// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    GameMode getGameMode();
}
