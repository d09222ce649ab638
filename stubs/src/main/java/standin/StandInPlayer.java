// Stand-in for a player connected to the Paper server: messages to it are printed; it has no permissions.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final Consumer<String> printer;
    private final String name;
    private final UUID uniqueId;
    private GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(Consumer<String> printer, String name) {
        this.printer = printer;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        printer.accept("[server] " + name + "'s game mode is now " + gameMode);
    }

    @Override
    public void sendMessage(String message) {
        printer.accept("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always false in this stub, unlike Paper, where operators and permissions that default to
        // true pass.
        return false;
    }
}
