/*
 * Drives one shared boss bar that shows the active tournament's mode, remaining time and leader.
 * start creates the bar once, adds the online players, draws it at once and then schedules refresh
 * to repeat. refresh hides the bar when no session is active; otherwise it shows the bar, adds any
 * new online players and redraws the progress and title. The join, score and session hooks all
 * lead back into refresh. stop cancels the timer and hides the bar, but keeps the bar and its
 * players so a later start reuses them.
 */
package org.Galvovan.excelTournaments.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.Galvovan.excelTournaments.config.LangManager;
import org.Galvovan.excelTournaments.model.PlayerScore;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentSession;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.Galvovan.excelTournaments.util.FormatUtil;
import org.Galvovan.excelTournaments.util.TimeUtil;
import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class BossBarService {

    private final JavaPlugin plugin;
    private final DebugLogger debugLogger;
    private final TournamentManager tournamentManager;
    private final LangManager langManager;

    /**
     * Stays null until start runs, and every public method except start and stop returns early
     * while it is null.
     */
    private BossBar bossBar;
    private BukkitTask refreshTask;
    /**
     * Tracks the bar's visibility so that setVisible is called only when the state actually
     * changes.
     */
    private boolean currentlyVisible;

    public BossBarService(
            JavaPlugin plugin,
            DebugLogger debugLogger,
            TournamentManager tournamentManager,
            LangManager langManager
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.debugLogger = Objects.requireNonNull(debugLogger, "debugLogger");
        this.tournamentManager = Objects.requireNonNull(tournamentManager, "tournamentManager");
        this.langManager = Objects.requireNonNull(langManager, "langManager");
    }

    public void start() {
        // Cancelling the old timer first keeps a repeated start from leaving two timers running.
        stopRefreshTask();

        // The bar is created only once, so a restart after stop keeps the same bar and its player
        // list.
        if (bossBar == null) {
            this.bossBar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID);
            this.bossBar.setVisible(false);
            this.currentlyVisible = false;
        }

        syncOnlinePlayers();
        refresh();

        // Repeats every 20 ticks after a 20-tick delay; the direct refresh above fills that first
        // gap.
        this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 20L, 20L);
        debugLogger.debug("Boss bar service started.");
    }

    public void stop() {
        stopRefreshTask();

        if (bossBar != null) {
            bossBar.setVisible(false);
            currentlyVisible = false;
        }

        debugLogger.debug("Boss bar service stopped.");
    }

    public void refresh() {
        if (bossBar == null) {
            return;
        }

        TournamentSession session = tournamentManager.getActiveSession();
        if (session == null) {
            hideIfNeeded();
            return;
        }

        showIfNeeded();
        // Running on every refresh adds players who came online without a join event reaching this
        // service.
        syncOnlinePlayers();

        Duration remaining = session.getRemainingTime(Instant.now());
        // Progress is the fraction of the session already elapsed, so the bar fills as time runs
        // out.
        double progress = computeProgress(session, remaining);

        bossBar.setProgress(progress);
        bossBar.setTitle(buildTitle(session, remaining));
    }

    public void onSessionChanged() {
        refresh();
    }

    public void onPlayerJoin(Player player) {
        if (bossBar == null || player == null) {
            return;
        }
        // The player is added even when no session is active, so the bar is already attached when
        // it is next shown.
        bossBar.addPlayer(player);
        refresh();
    }

    public void onPlayerQuit(Player player) {
        if (bossBar == null || player == null) {
            return;
        }
        // Removal must happen here because syncOnlinePlayers only ever adds players.
        bossBar.removePlayer(player);
    }

    public void onScoreChanged() {
        refresh();
    }

    private void syncOnlinePlayers() {
        if (bossBar == null) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!bossBar.getPlayers().contains(player)) {
                bossBar.addPlayer(player);
            }
        }
    }

    private void showIfNeeded() {
        if (!currentlyVisible) {
            bossBar.setVisible(true);
            currentlyVisible = true;
        }
    }

    private void hideIfNeeded() {
        if (currentlyVisible) {
            bossBar.setVisible(false);
            currentlyVisible = false;
        }
    }

    private double computeProgress(TournamentSession session, Duration remaining) {
        // The floor of 1 ms avoids division by zero when the start and end times are equal. For
        // example, a total of 600000 ms with 150000 ms remaining gives 1 - 0.25 = 0.75.
        long totalMillis = Math.max(1L, Duration.between(session.getStartedAt(), session.getEndsAt()).toMillis());
        long remainingMillis = Math.max(0L, remaining.toMillis());

        double progress = 1.0D - ((double) remainingMillis / totalMillis);
        // Clamped to the 0..1 range the boss bar accepts, even if the remaining time exceeds the
        // total.
        return Math.max(0.0D, Math.min(1.0D, progress));
    }

    private String buildTitle(TournamentSession session, Duration remaining) {
        String template = langManager.getString(
                "lang.bossbar.title",
                "&6Tournament &7| &e{mode} &7| &b{time} &7| &aLeader: &f{leader}"
        );

        // This text is used when there is no leader or the leader's name is blank.
        String leaderName = langManager.getString("lang.general.none", "&7None");
        PlayerScore leader = tournamentManager.getLeader();
        if (leader != null && leader.getPlayerName() != null && !leader.getPlayerName().isBlank()) {
            leaderName = leader.getPlayerName();
        }

        Map<String, String> replacements = Map.of(
                "{mode}", session.getMode().getDisplayName(),
                "{time}", TimeUtil.formatDuration(remaining),
                "{leader}", leaderName
        );

        // Colorizing after substitution also applies to any color codes inside the mode and leader
        // names.
        return FormatUtil.colorize(FormatUtil.replacePlaceholders(template, replacements));
    }

    private void stopRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
            // Clearing the field lets later calls skip the cancel.
            refreshTask = null;
        }
    }
}
