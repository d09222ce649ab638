/*
 * Drives the tournament rotation on the Bukkit scheduler. A one-shot boot-delay or intermission
 * task calls beginNextCycle, which either starts the next enabled mode through TournamentManager
 * or keeps an already active session. A repeating watcher then checks the session once per second,
 * and when no time remains it finalizes the tournament and schedules the intermission before the
 * next cycle. nextScheduledStartAt holds the expected start while one is pending and is cleared
 * when a cycle begins. Each task field is cancelled before it is replaced.
 */
package org.Galvovan.excelTournaments.tournament;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TournamentScheduler {

    private final JavaPlugin plugin;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;
    private final TournamentManager tournamentManager;

    /**
     * Counts every mode choice and is reduced modulo the enabled-mode count in nextEnabledMode, so
     * the rotation continues across cycles.
     */
    private final AtomicInteger rotationIndex = new AtomicInteger();

    private BukkitTask cycleTask;
    private BukkitTask bootDelayTask;
    private BukkitTask intermissionTask;

    /**
     * Null when no start is pending. It feeds getTimeUntilNextStart and the manager's query.
     */
    private Instant nextScheduledStartAt;

    public TournamentScheduler(
            JavaPlugin plugin,
            DebugLogger debugLogger,
            ConfigManager configManager,
            TournamentManager tournamentManager
    ) {
        this.plugin = plugin;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
        this.tournamentManager = tournamentManager;
    }

    public synchronized void startAfterBootDelay() {
        stopBootDelayTask();
        stopIntermissionTask();

        long startupDelaySeconds = configManager.getStartupDelaySeconds();
        // Bukkit runs 20 ticks per second, so a 30 second delay becomes 600 ticks.
        long delayTicks = startupDelaySeconds * 20L;

        this.nextScheduledStartAt = Instant.now().plusSeconds(startupDelaySeconds);

        debugLogger.debug("Scheduling tournament startup after " + startupDelaySeconds + " seconds.");

        this.bootDelayTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::beginNextCycle, delayTicks);
    }

    /**
     * Cancels every pending task, including the watcher, then runs beginNextCycle on the next
     * tick. If a session is still active, that call only restarts the watcher and does not start a
     * new tournament.
     */
    public synchronized void startNextCycleImmediately() {
        stopBootDelayTask();
        stopIntermissionTask();
        stopCycleTask();

        this.nextScheduledStartAt = Instant.now();

        plugin.getServer().getScheduler().runTask(plugin, this::beginNextCycle);
    }

    public synchronized void stopCycleTask() {
        if (cycleTask != null) {
            cycleTask.cancel();
            cycleTask = null;
        }
    }

    public synchronized void stopBootDelayTask() {
        if (bootDelayTask != null) {
            bootDelayTask.cancel();
            bootDelayTask = null;
        }
    }

    public synchronized void stopIntermissionTask() {
        if (intermissionTask != null) {
            intermissionTask.cancel();
            intermissionTask = null;
        }
    }

    public synchronized void shutdown() {
        stopBootDelayTask();
        stopIntermissionTask();
        stopCycleTask();
        nextScheduledStartAt = null;
    }

    public synchronized Optional<Instant> getNextScheduledStartAt() {
        return Optional.ofNullable(nextScheduledStartAt);
    }

    public synchronized Duration getTimeUntilNextStart(Instant now) {
        if (nextScheduledStartAt == null) {
            return Duration.ZERO;
        }

        // A start already in the past is clamped to zero. For example, a start 10 seconds ago
        // reports Duration.ZERO.
        Duration remaining = Duration.between(now, nextScheduledStartAt);
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    /**
     * The boot task has fired, so its reference is dropped. A session already in memory, such as a
     * resumed one, keeps running under a new watcher.
     */
    private synchronized void beginNextCycle() {
        this.bootDelayTask = null;
        this.nextScheduledStartAt = null;

        if (tournamentManager.hasActiveSession()) {
            debugLogger.debug("Active tournament already present in memory; starting cycle watcher only.");
            startCycleTask();
            return;
        }

        TournamentMode nextMode = nextEnabledMode();
        Duration duration = configManager.getModeDuration(nextMode);
        Instant now = Instant.now();

        debugLogger.debug(
                "Starting next tournament mode " + nextMode.getKey()
                        + " for " + duration.getSeconds() + " seconds."
        );

        tournamentManager.startNextTournament(nextMode, duration, now);
        startCycleTask();
    }

    private synchronized void startCycleTask() {
        stopCycleTask();

        // The first check comes after 20 ticks and then repeats every 20 ticks, about once per
        // second.
        this.cycleTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            TournamentSession session = tournamentManager.getActiveSession();
            if (session == null) {
                debugLogger.debug("Cycle task found no active tournament session; stopping cycle task.");
                stopCycleTask();
                return;
            }

            Duration remaining = session.getRemainingTime(Instant.now());

            // The end is detected only when the session reports exactly zero remaining time.
            if (remaining.isZero()) {
                debugLogger.debug("Tournament session " + session.getSessionId() + " reached end time.");
                tournamentManager.endActiveTournament();
                // Finalization and the intermission scheduling happen in the same tick, one right
                // after the other.
                scheduleIntermissionThenNextCycle();
            }
        }, 20L, 20L);

        debugLogger.debug("Tournament cycle task started.");
    }

    private synchronized void scheduleIntermissionThenNextCycle() {
        stopIntermissionTask();

        // A negative configured value is treated as 0. With 0 the next tournament starts inside
        // this call, and its new watcher replaces the current one.
        long intermissionSeconds = Math.max(0L, configManager.getTournamentIntermissionSeconds());
        long delayTicks = intermissionSeconds * 20L;

        if (intermissionSeconds == 0L) {
            debugLogger.debug("No intermission configured. Starting next tournament immediately.");
            this.nextScheduledStartAt = Instant.now();
            beginNextCycle();
            return;
        }

        this.nextScheduledStartAt = Instant.now().plusSeconds(intermissionSeconds);

        debugLogger.debug(
                "Scheduling intermission for " + intermissionSeconds
                        + " seconds before next tournament."
        );

        this.intermissionTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            intermissionTask = null;
            beginNextCycle();
        }, delayTicks);
    }

    /**
     * An empty enabled list falls back to HARVEST without advancing the counter. With modes
     * harvest, fishing and build and a counter of 4, floorMod gives index 1, which is fishing.
     * floorMod keeps the index non-negative even after the counter wraps past Integer.MAX_VALUE.
     */
    private TournamentMode nextEnabledMode() {
        List<TournamentMode> modes = configManager.getEnabledModesInRotationOrder();

        if (modes.isEmpty()) {
            debugLogger.debug("No enabled tournament modes found. Falling back to HARVEST.");
            return TournamentMode.HARVEST;
        }

        int index = Math.floorMod(rotationIndex.getAndIncrement(), modes.size());
        return modes.get(index);
    }
}
