/*
 * Handles the tournament command and its tab completion. The first argument selects an admin
 * subcommand, and each handler checks its own permission node before touching the tournament
 * manager or scheduler. Every reply is looked up in the language file by path, has its
 * placeholders replaced by plain string substitution, and is colorized before sending. The
 * manager, scheduler and logger are captured once at construction, so a reload refreshes
 * configuration objects but not these references.
 */
package org.Galvovan.excelTournaments.command;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.Galvovan.excelTournaments.ExcelTournaments;
import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.storage.PlayerStatsRepository;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentMode;
import org.Galvovan.excelTournaments.tournament.TournamentScheduler;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.Galvovan.excelTournaments.util.FormatUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TournamentCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered for the first argument in tab completion. Keep it in line with the cases handled in
     * onCommand.
     */
    private static final List<String> ROOT_SUBCOMMANDS = List.of("start", "stop", "skip", "reload", "leaderboard", "debug", "stats");
    /**
     * Formats instants in the server's default time zone, so stats times show the server's local
     * time.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault());

    private final ExcelTournaments plugin;
    private final TournamentManager tournamentManager;
    private final TournamentScheduler tournamentScheduler;
    private final DebugLogger debugLogger;

    /**
     * Only the plugin is null-checked. The scheduler may still be null, which is why it is checked
     * before each use below.
     */
    public TournamentCommand(ExcelTournaments plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin must not be null");
        this.tournamentManager = plugin.getTournamentManager();
        this.tournamentScheduler = plugin.getTournamentScheduler();
        this.debugLogger = plugin.getDebugLogger();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help text is shown. Returning true stops Bukkit from also printing
        // the plugin.yml usage string.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Matching is case-insensitive, so "START" and "start" both reach handleStart.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender);
            case "skip" -> handleSkip(sender);
            case "reload" -> handleReload(sender);
            case "leaderboard" -> handleLeaderboard(sender);
            case "debug" -> handleDebug(sender);
            case "stats" -> handleStats(sender, args);
            default -> {
                sendMessage(sender, message("lang.command.unknown-subcommand").replace("{label}", label));
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument and the mode argument of start. Every other position
        // returns an empty list.
        if (args.length == 1) {
            return filterCompletions(ROOT_SUBCOMMANDS, args[0]);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "start" -> args.length == 2 ? filterTournamentModes(args[1]) : List.of();
            default -> List.of();
        };
    }

    /**
     * Validates in order: permission, presence of the mode argument, a known mode key, and the
     * mode being enabled in config. Each failure sends its own message. On success the current
     * session is stopped and a new one runs from now for the configured duration. For example, a
     * 30-minute duration started at 14:00 ends at 14:30.
     */
    private boolean handleStart(CommandSender sender, String[] args) {
        if (!sender.hasPermission("exceltournaments.admin.start")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, message("lang.command.usage-start"));
            return true;
        }

        TournamentMode mode = TournamentMode.fromKey(args[1]).orElse(null);
        if (mode == null) {
            sendMessage(sender, message("lang.command.unknown-mode").replace("{mode}", args[1]));
            return true;
        }

        if (!plugin.getConfigManager().isTournamentModeEnabled(mode.getKey())) {
            sendMessage(sender, message("lang.command.config-disabled-mode"));
            return true;
        }

        Instant now = Instant.now();
        Duration duration = plugin.getConfigManager().getModeDuration(mode);
        // stop runs before startFresh so any running session ends before the new one is created.
        tournamentManager.stop();
        tournamentManager.startFresh(mode, now, now.plus(duration));
        if (tournamentScheduler != null) {
            // The scheduler is told to start its next cycle immediately after the manual start,
            // when a scheduler exists.
            tournamentScheduler.startNextCycleImmediately();
        }

        sendMessage(sender, message("lang.command.start-success").replace("{mode}", mode.getDisplayName()));
        debugLogger.debug("Manual tournament start executed by " + sender.getName() + " for mode " + mode.getKey() + ".");
        return true;
    }

    private boolean handleStop(CommandSender sender) {
        if (!sender.hasPermission("exceltournaments.admin.stop")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        if (!tournamentManager.hasActiveSession()) {
            sendMessage(sender, message("lang.command.no-active-session"));
            return true;
        }

        tournamentManager.stop();
        sendMessage(sender, message("lang.command.stop-success"));
        debugLogger.debug("Manual tournament stop executed by " + sender.getName() + ".");
        return true;
    }

    private boolean handleSkip(CommandSender sender) {
        if (!sender.hasPermission("exceltournaments.admin.skip")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        // endActiveTournament serves as both the check and the action. A null result means there
        // was no session to end, and then the scheduler is not advanced.
        if (tournamentManager.endActiveTournament() == null) {
            sendMessage(sender, message("lang.command.no-active-session-skip"));
            return true;
        }

        if (tournamentScheduler != null) {
            tournamentScheduler.startNextCycleImmediately();
        }

        sendMessage(sender, message("lang.command.skip-success"));
        debugLogger.debug("Manual tournament skip executed by " + sender.getName() + ".");
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("exceltournaments.admin.reload")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        // reloadConfig re-reads config.yml into Bukkit's copy before ConfigManager.load reads from
        // it. The language file is reloaded before the success message, so that message already
        // uses the new text.
        plugin.reloadConfig();
        plugin.getConfigManager().load();
        plugin.getRewardsConfig().load();
        plugin.getLangManager().load();

        sendMessage(sender, message("lang.command.reload-success"));
        debugLogger.debug("Manual reload executed by " + sender.getName() + ".");
        return true;
    }

    private boolean handleLeaderboard(CommandSender sender) {
        if (!sender.hasPermission("exceltournaments.admin.leaderboard")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        if (!tournamentManager.hasActiveSession()) {
            sendMessage(sender, message("lang.command.no-active-session"));
            return true;
        }

        // The list may hold fewer than three entries. Places are numbered from the index, so the
        // first entry is place 1.
        List<PlayerScore> topThree = tournamentManager.getTopThree();
        if (topThree.isEmpty()) {
            sendMessage(sender, message("lang.command.no-scores-recorded"));
            return true;
        }

        sendMessage(sender, message("lang.command.leaderboard-header"));
        for (int i = 0; i < topThree.size(); i++) {
            PlayerScore score = topThree.get(i);
            sendMessage(sender, message("lang.command.leaderboard-entry")
                .replace("{place}", String.valueOf(i + 1))
                .replace("{player}", score.getPlayerName())
                .replace("{score}", String.valueOf(score.getScore())));
        }
        return true;
    }

    private boolean handleDebug(CommandSender sender) {
        if (!sender.hasPermission("exceltournaments.admin.debug")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        sendMessage(sender, message("lang.command.debug-config-only"));
        return true;
    }

    private boolean handleStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("exceltournaments.admin.stats")) {
            sendMessage(sender, message("lang.command.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, message("lang.command.usage-stats"));
            return true;
        }

        // An online player with an exact name match is tried first. Otherwise the cached offline
        // lookup is used, which returns null for names the server has no record of.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player != null) {
            return sendStats(sender, player.getUniqueId(), player.getName());
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayerIfCached(args[1]);
        if (offlinePlayer == null || offlinePlayer.getUniqueId() == null) {
            sendMessage(sender, message("lang.command.player-not-online"));
            return true;
        }

        return sendStats(sender, offlinePlayer.getUniqueId(), offlinePlayer.getName());
    }

    /**
     * Looks up stored stats by UUID. The header uses the stored player name, and the typed name
     * appears only in the not-found message.
     */
    private boolean sendStats(CommandSender sender, UUID playerId, String displayName) {
        PlayerStatsRepository.PlayerStatsSnapshot stats = tournamentManager.getPlayerStats(playerId).orElse(null);
        if (stats == null) {
            sendMessage(sender, message("lang.command.no-player-stats").replace("{player}", displayName));
            return true;
        }

        sendMessage(sender, message("lang.command.stats-header").replace("{player}", stats.playerName()));
        sendMessage(sender, message("lang.command.stats-total-wins").replace("{wins}", String.valueOf(stats.totalWins())));
        sendMessage(sender, message("lang.command.stats-best-score").replace("{score}", String.valueOf(stats.bestScore())));
        sendMessage(sender, message("lang.command.stats-best-score-mode")
            .replace("{mode}", formatMode(stats.bestScoreModeKey())));
        sendMessage(sender, message("lang.command.stats-last-seen")
            .replace("{time}", formatInstant(stats.lastSeenAt())));
        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        sendMessage(sender, message("lang.command.help-header"));
        sendMessage(sender, message("lang.command.help-start").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-stop").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-skip").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-reload").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-leaderboard").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-debug").replace("{label}", label));
        sendMessage(sender, message("lang.command.help-stats").replace("{label}", label));
    }

    private void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(FormatUtil.colorize(message));
    }

    private String message(String path) {
        // The path is also the fallback, so a missing language key shows the key itself instead of
        // an empty line.
        return plugin.getLangManager().getString(path, path);
    }

    private List<String> filterCompletions(Collection<String> values, String token) {
        // A null token is treated as empty, which matches every value. Matching and sorting ignore
        // case, so "St" yields start, stats, stop.
        String lowerToken = token == null ? "" : token.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerToken))
            .sorted(String::compareToIgnoreCase)
            .collect(Collectors.toList());
    }

    /**
     * Offers only modes enabled in config, the same check handleStart applies, so every suggested
     * mode can actually be started.
     */
    private List<String> filterTournamentModes(String token) {
        List<String> modes = new ArrayList<>();
        for (TournamentMode mode : TournamentMode.values()) {
            if (plugin.getConfigManager().isTournamentModeEnabled(mode.getKey())) {
                modes.add(mode.getKey());
            }
        }
        return filterCompletions(modes, token);
    }

    private String formatMode(String modeKey) {
        // A null or blank key shows the language "none" text. A key that is not a known mode is
        // shown as typed.
        if (modeKey == null || modeKey.isBlank()) {
            return message("lang.command.none");
        }
        return TournamentMode.fromKey(modeKey)
            .map(TournamentMode::getDisplayName)
            .orElse(modeKey);
    }

    private String formatInstant(Instant instant) {
        // A null instant, meaning no last-seen time is recorded, shows the "none" text instead of
        // a timestamp.
        if (instant == null) {
            return message("lang.command.none");
        }
        return TIME_FORMATTER.format(instant);
    }
}
