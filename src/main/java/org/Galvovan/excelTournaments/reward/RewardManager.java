package org.Galvovan.excelTournaments.reward;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.Galvovan.excelTournaments.config.RewardsConfig;
import org.Galvovan.excelTournaments.model.WinnerEntry;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.Galvovan.excelTournaments.util.FormatUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Executes configured reward commands when a tournament finishes.
 *
 * <p>Reward commands are dispatched as the console sender.</p>
 */
public final class RewardManager {

    private final JavaPlugin plugin;
    private final RewardsConfig rewardsConfig;
    private final DebugLogger debugLogger;

    /**
     * Creates a reward manager.
     *
     * @param plugin plugin instance
     * @param rewardsConfig loaded rewards configuration
     * @param debugLogger debug logger
     */
    public RewardManager(
            JavaPlugin plugin,
            RewardsConfig rewardsConfig,
            DebugLogger debugLogger
    ) {
        // All three collaborators are required; a null fails at construction rather than later,
        // when rewards are paid.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.rewardsConfig = Objects.requireNonNull(rewardsConfig, "rewardsConfig");
        this.debugLogger = Objects.requireNonNull(debugLogger, "debugLogger");
    }

    /**
     * Executes rewards for the top-ranked winners, using the commands
     * configured for each winner's place.
     *
     * @param mode mode that finished and requires top rewards
     * @param winners ordered winner entries
     */
    public void executeTopRewards(TournamentMode mode, List<WinnerEntry> winners) {
        if (mode == null || winners == null || winners.isEmpty()) {
            debugLogger.debug("Skipping top reward execution because mode or winners were missing.");
            return;
        }

        // Winners are handled in list order; each winner's place alone decides which commands run,
        // so two entries with the same place get the same commands.
        for (WinnerEntry winner : winners) {
            executeRewardsForPlace(mode, winner);
        }
    }

    /**
     * Executes participation rewards when enabled and eligible.
     *
     * <p>The required score comes from rewards.yml and is validated against the
     * player's score for the just-finished mode.</p>
     *
     * @param mode mode that finished and requires participation rewards
     * @param playerName entitled player's name
     * @param score player score for the just-finished mode
     */
    public void executeParticipationReward(
            TournamentMode mode,
            String playerName,
            int score
    ) {
        if (mode == null || playerName == null || playerName.isBlank()) {
            debugLogger.debug("Skipping participation reward because mode or playerName was missing.");
            return;
        }

        if (!rewardsConfig.isParticipationEnabled()) {
            debugLogger.debug("Participation rewards are disabled in rewards.yml.");
            return;
        }

        // The threshold is inclusive: with a required score of 10, a score of 10 is rewarded and 9
        // is skipped.
        if (score < rewardsConfig.getParticipationRequiredScore()) {
            debugLogger.debug(
                    "Skipping participation reward for " + playerName
                            + " because score " + score
                            + " is below required threshold "
                            + rewardsConfig.getParticipationRequiredScore() + "."
            );
            return;
        }

        List<String> commands = rewardsConfig.getParticipationCommands();
        if (commands.isEmpty()) {
            debugLogger.debug("Participation reward commands are empty; nothing to execute.");
            return;
        }

        debugLogger.debug(
                "Executing participation rewards for " + playerName
                        + " in mode " + mode.getKey() + " with score " + score + "."
        );

        // Participation rewards have no place, so {place} expands to "0" in these commands.
        dispatchCommands(commands, playerName, mode, score, 0);
    }

    private void executeRewardsForPlace(TournamentMode mode, WinnerEntry winner) {
        // An empty list means no rewards for this place; this winner is skipped and later winners
        // are still processed.
        List<String> commands = rewardsConfig.getTopRewardCommands(winner.getPlace());
        if (commands.isEmpty()) {
            debugLogger.debug(
                    "No reward commands configured for place " + winner.getPlace() + "."
            );
            return;
        }

        debugLogger.debug(
                "Executing place " + winner.getPlace() + " rewards for "
                        + winner.getPlayerName() + " in mode " + mode.getKey() + "."
        );

        dispatchCommands(
                commands,
                winner.getPlayerName(),
                mode,
                winner.getScore(),
                winner.getPlace()
        );
    }

    private void dispatchCommands(
            List<String> commands,
            String playerName,
            TournamentMode mode,
            int score,
            int place
    ) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();

        for (String rawCommand : commands) {
            // Null or blank entries in the configured list are skipped instead of being dispatched
            // as empty commands.
            if (rawCommand == null || rawCommand.isBlank()) {
                continue;
            }

            String command = applyPlaceholders(rawCommand, playerName, mode, score, place);
            debugLogger.debug("Dispatching reward command: " + command);
            // Runs as the console sender, so each command has console permissions whatever the
            // player's own are; commands run immediately, in configured order.
            Bukkit.dispatchCommand(console, command);
        }
    }

    private String applyPlaceholders(
            String command,
            String playerName,
            TournamentMode mode,
            int score,
            int place
    ) {
        // Map.of rejects null values, so the player name and the mode's display name must be
        // non-null or building this map throws.
        Map<String, String> replacements = Map.of(
                "{player}", playerName,
                "{mode}", mode.getDisplayName(),
                "{score}", Integer.toString(score),
                "{place}", Integer.toString(place)
        );

        return FormatUtil.replacePlaceholders(command, replacements);
    }
}
