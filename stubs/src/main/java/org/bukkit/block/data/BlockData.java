// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.block.data;

public interface BlockData {
}
