/*
 * Plugin entry point that builds the tournament services in dependency order, starts or restores
 * the tournament rotation, and tears everything down on shutdown. Configuration, language and
 * rewards are loaded first. The database is initialized before the repositories that sit on it,
 * and the tournament manager is created before the scheduler, boss bar, trackers and listeners
 * that take it as a dependency. The getters expose these shared instances to the command handler,
 * which reads them once in its constructor, so the command is only created after every service
 * field has been assigned.
 */
package org.Galvovan.excelTournaments;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.Galvovan.excelTournaments.command.TournamentCommand;
import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.config.LangManager;
import org.Galvovan.excelTournaments.config.RewardsConfig;
import org.Galvovan.excelTournaments.listener.BlockBreakListener;
import org.Galvovan.excelTournaments.listener.BlockPlaceListener;
import org.Galvovan.excelTournaments.listener.BuildListener;
import org.Galvovan.excelTournaments.listener.FishingListener;
import org.Galvovan.excelTournaments.listener.HarvestListener;
import org.Galvovan.excelTournaments.listener.PlayerConnectionListener;
import org.Galvovan.excelTournaments.model.TournamentSnapshot;
import org.Galvovan.excelTournaments.placeholder.TournamentPlaceholderExpansion;
import org.Galvovan.excelTournaments.reward.RewardManager;
import org.Galvovan.excelTournaments.storage.DatabaseManager;
import org.Galvovan.excelTournaments.storage.PlayerStatsRepository;
import org.Galvovan.excelTournaments.storage.TournamentRepository;
import org.Galvovan.excelTournaments.tournament.TieBreakService;
import org.Galvovan.excelTournaments.tournament.TournamentManager;
import org.Galvovan.excelTournaments.tournament.TournamentScheduler;
import org.Galvovan.excelTournaments.tournament.leaderboard.LeaderboardService;
import org.Galvovan.excelTournaments.tracker.BlockBreakTracker;
import org.Galvovan.excelTournaments.tracker.BuildTracker;
import org.Galvovan.excelTournaments.tracker.FishingTracker;
import org.Galvovan.excelTournaments.tracker.HarvestTracker;
import org.Galvovan.excelTournaments.ui.BossBarService;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExcelTournaments extends JavaPlugin {

    private ConfigManager configManager;
    private LangManager langManager;
    private RewardsConfig rewardsConfig;
    private DatabaseManager databaseManager;
    private TournamentRepository tournamentRepository;
    private PlayerStatsRepository playerStatsRepository;
    private DebugLogger debugLogger;
    private TieBreakService tieBreakService;
    private LeaderboardService leaderboardService;
    private RewardManager rewardManager;
    private TournamentManager tournamentManager;
    private TournamentScheduler tournamentScheduler;
    private BossBarService bossBarService;
    private HarvestTracker harvestTracker;
    private FishingTracker fishingTracker;
    private BlockBreakTracker blockBreakTracker;
    private BuildTracker buildTracker;
    private TournamentPlaceholderExpansion placeholderExpansion;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes config.yml when it is absent. The three extra resources
        // follow the same rule through saveResourceIfMissing, so files an admin has edited are
        // kept.
        saveDefaultConfig();
        saveResourceIfMissing("lang.yml");
    saveResourceIfMissing("rewards.yml");
    saveResourceIfMissing("papi_placeholders.yml");

    configManager = new ConfigManager(this);
        langManager = new LangManager(this);
        rewardsConfig = new RewardsConfig(this);
        debugLogger = new DebugLogger(this);

        // Configuration is loaded and attached to the debug logger before the first debug call
        // below.
        configManager.load();
        debugLogger.setConfigManager(configManager);
        debugLogger.debug("Loading language and rewards configuration.");
        langManager.load();
        rewardsConfig.load();

        debugLogger.debug("Initializing database manager.");
        databaseManager = new DatabaseManager(this, debugLogger, configManager);
        // The database must be initialized here, before the two repositories below are built on
        // top of it.
        databaseManager.initialize();

    tournamentRepository = new TournamentRepository(databaseManager, debugLogger);
    playerStatsRepository = new PlayerStatsRepository(databaseManager, debugLogger);
    tieBreakService = new TieBreakService();
        leaderboardService = new LeaderboardService(tieBreakService);
        rewardManager = new RewardManager(this, rewardsConfig, debugLogger);
    // The tournament manager combines leaderboard, tie-break, reward and both repositories.
    // Everything created after this line depends on it.
    tournamentManager = new TournamentManager(debugLogger, langManager, leaderboardService, tieBreakService, rewardManager, tournamentRepository, playerStatsRepository);
    tournamentScheduler = new TournamentScheduler(this, debugLogger, configManager, tournamentManager);
    bossBarService = new BossBarService(this, debugLogger, tournamentManager, langManager);
    // The boss bar service and the manager reference each other. The cycle is closed with a setter
    // after both exist, and the bar is only started once that wiring is done.
    tournamentManager.setBossBarService(bossBarService);
    bossBarService.start();
    harvestTracker = new HarvestTracker(tournamentManager, debugLogger, configManager);
    fishingTracker = new FishingTracker(tournamentManager, debugLogger, configManager);
    blockBreakTracker = new BlockBreakTracker(tournamentManager, debugLogger, configManager);
    buildTracker = new BuildTracker(tournamentManager, debugLogger, configManager);
        Bukkit.getPluginManager().registerEvents(new HarvestListener(tournamentManager, harvestTracker), this);
        Bukkit.getPluginManager().registerEvents(new FishingListener(fishingTracker), this);
        Bukkit.getPluginManager().registerEvents(new BlockBreakListener(blockBreakTracker), this);
        Bukkit.getPluginManager().registerEvents(new BlockPlaceListener(blockBreakTracker), this);
        Bukkit.getPluginManager().registerEvents(new BuildListener(buildTracker), this);
        // The connection listener receives all four trackers as one list, alongside the manager
        // and boss bar service.
        Bukkit.getPluginManager().registerEvents(new PlayerConnectionListener(tournamentManager, bossBarService,
                List.of(harvestTracker, fishingTracker, blockBreakTracker, buildTracker)), this);

        // The command constructor copies the manager, scheduler and logger from the getters, so it
        // must run after those fields are set.
        TournamentCommand tournamentCommand = new TournamentCommand(this);
        // getCommand returns null when plugin.yml does not declare the command. Calling
        // setExecutor without this check would throw during enable.
        if (getCommand("tournament") != null) {
            getCommand("tournament").setExecutor(tournamentCommand);
            getCommand("tournament").setTabCompleter(tournamentCommand);
        } else {
            debugLogger.debug("Command 'tournament' is not defined in plugin.yml.");
        }

        // Placeholders are registered after the manager, scheduler and stats repository exist,
        // because registerPlaceholders skips registration when any of them is null.
        registerPlaceholders();
        restoreOrStartFresh();

        debugLogger.debug("ExcelTournaments plugin enabled successfully.");
    }

    @Override
    public void onDisable() {
        // onDisable can run after a partial or failed onEnable, so every field is null-checked
        // before use.
        if (tournamentScheduler != null) {
            tournamentScheduler.shutdown();
        }
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            placeholderExpansion = null;
        }
        // Whether a session was active is captured before persisting, so the log line reflects the
        // state before it is cleared.
        boolean hadActiveSession = tournamentManager != null && tournamentManager.hasActiveSession();
        if (tournamentManager != null) {
            try {
                tournamentManager.persistCurrentSession();
                if (hadActiveSession) {
                    debugLogger.debug("Active tournament session persisted during shutdown.");
                } else {
                    debugLogger.debug("No active tournament session to persist during shutdown.");
                }
            } catch (Exception ex) {
                if (debugLogger != null) {
                    debugLogger.debug("Failed to persist active tournament session during shutdown: " + ex.getMessage());
                }
            } finally {
                // The session is cleared in finally, so the in-memory session is dropped even when
                // persisting throws.
                tournamentManager.clearCurrentSession();
            }
        }
        if (bossBarService != null) {
            bossBarService.stop();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (debugLogger != null) {
            debugLogger.debug("ExcelTournaments plugin disabled successfully.");
        }
    }

    private void registerPlaceholders() {
        // PlaceholderAPI is optional. Without it, registration is skipped and the plugin still
        // runs.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            debugLogger.debug("PlaceholderAPI not found. Skipping placeholder registration.");
            return;
        }

        if (playerStatsRepository == null || tournamentManager == null || tournamentScheduler == null) {
            debugLogger.debug("Required services are not available. Skipping placeholder registration.");
            return;
        }

        placeholderExpansion = new TournamentPlaceholderExpansion(this, tournamentManager, tournamentScheduler, playerStatsRepository);
        boolean registered = placeholderExpansion.register();
        if (registered) {
            debugLogger.debug("Tournament placeholders registered successfully.");
        } else {
            debugLogger.debug("Tournament placeholder registration failed.");
        }
    }

    /**
     * Decides between resuming a saved session and starting fresh. Every path ends by scheduling
     * the cycle after the boot delay. Resume is attempted only when configuration allows it and a
     * saved session with an end time in the future exists. Otherwise stale session data is cleaned
     * up first.
     */
    private void restoreOrStartFresh() {
        boolean resumeEnabled = configManager.isResumeActiveTournamentEnabled();
        if (!resumeEnabled) {
            debugLogger.debug("Session resume is disabled in configuration. Starting fresh rotation.");
            tournamentManager.cleanupStaleSessionData();
            startFreshAfterBootDelay();
            return;
        }

        // Sessions already expired are purged before the latest active one is loaded.
        tournamentRepository.deleteExpiredSessions(Instant.now());
        Optional<TournamentSnapshot> snapshotOptional = tournamentRepository.loadLatestActiveSession();
        if (snapshotOptional.isEmpty()) {
            debugLogger.debug("No saved tournament session found. Starting fresh rotation.");
            tournamentManager.cleanupStaleSessionData();
            startFreshAfterBootDelay();
            return;
        }

        TournamentSnapshot snapshot = snapshotOptional.get();
        Instant now = Instant.now();
        // The end boundary counts as expired. For example, a snapshot ending at 12:00:00 checked
        // at exactly 12:00:00 is discarded rather than resumed with zero time left.
        if (snapshot.getEndsAt().isBefore(now) || snapshot.getEndsAt().equals(now)) {
            debugLogger.debug("Saved tournament session " + snapshot.getSessionId() + " expired while offline and will be discarded.");
            cleanupExpiredSession(snapshot);
            tournamentManager.cleanupStaleSessionData();
            startFreshAfterBootDelay();
            return;
        }

        debugLogger.debug("Restoring saved tournament session " + snapshot.getSessionId() + ".");
        tournamentManager.resume(snapshot);
        // All active-session rows are wiped and the resumed snapshot is saved again, so storage
        // holds only the session now running.
        tournamentRepository.deleteAllActiveSessionData();
        tournamentRepository.saveActiveSession(snapshot);
        tournamentScheduler.startAfterBootDelay();
    }

    /**
     * Null guard; otherwise deletes the stored session by its id.
     */
    private void cleanupExpiredSession(TournamentSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        tournamentRepository.deleteSession(snapshot.getSessionId());
    }

    private void startFreshAfterBootDelay() {
        debugLogger.debug("Scheduling tournament cycle startup.");
        tournamentScheduler.startAfterBootDelay();
    }

    private void saveResourceIfMissing(String resourcePath) {
        File target = new File(getDataFolder(), resourcePath);
        // The existence check keeps saveResource from being called for a file that is already
        // there, so an admin's copy is never replaced.
        if (!target.exists()) {
            this.saveResource(resourcePath, false);
        }
    }

    /**
     * Getters return null until onEnable has assigned the field.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public RewardsConfig getRewardsConfig() {
        return rewardsConfig;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DebugLogger getDebugLogger() {
        return debugLogger;
    }

    public TournamentManager getTournamentManager() {
        return tournamentManager;
    }

    public TournamentScheduler getTournamentScheduler() {
        return tournamentScheduler;
    }

    public BossBarService getBossBarService() {
        return bossBarService;
    }
}
