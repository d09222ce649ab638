// Stand-in for a boss bar shown by the Paper server: changes to its title, progress, visibility and viewers are printed.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {

    private final Consumer<String> printer;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1.0D;
    private String shown = "";
    private boolean visible = true;

    StandInBossBar(Consumer<String> printer) {
        this.printer = printer;
    }

    @Override
    public void setTitle(String title) {
        String state = String.format(Locale.ROOT, "[bossbar] %s (progress %.2f)", title, progress);
        if (!state.equals(shown)) {
            shown = state;
            printer.accept(state);
        }
    }

    @Override
    public void setProgress(double progress) {
        // Any value is stored unchecked and appears only at the next setTitle, unlike Bukkit,
        // which rejects progress outside 0.0 to 1.0.
        this.progress = progress;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            printer.accept(visible ? "[bossbar] shown" : "[bossbar] hidden");
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            printer.accept("[bossbar] added " + player.getName());
        }
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player)) {
            printer.accept("[bossbar] removed " + player.getName());
        }
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }
}
