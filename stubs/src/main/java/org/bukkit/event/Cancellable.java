// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
