// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
