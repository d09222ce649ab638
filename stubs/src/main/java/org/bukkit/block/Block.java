// Stand-in for the Paper API: only the members ExcelTournaments and the console host call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {

    Material getType();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    BlockData getBlockData();
}
