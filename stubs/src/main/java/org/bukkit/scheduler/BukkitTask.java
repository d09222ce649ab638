// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
