// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {

    void setTitle(String title);

    void setProgress(double progress);

    void setVisible(boolean visible);

    void addPlayer(Player player);

    void removePlayer(Player player);

    List<Player> getPlayers();
}
