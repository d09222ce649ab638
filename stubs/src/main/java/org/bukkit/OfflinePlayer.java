// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
