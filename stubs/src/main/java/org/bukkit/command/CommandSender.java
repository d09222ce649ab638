// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
