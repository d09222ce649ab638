/*
 * Sets up one HikariCP connection pool for the plugin's storage and creates the four tournament
 * tables on it. initialize picks the backend from the configured type: "sqlite" goes straight to a
 * file-based pool, and any other value tries MySQL. If the MySQL pool, its first connection or
 * schema creation throws, initialize either rethrows the error wrapped in IllegalStateException
 * or, when SQLite fallback is enabled, closes the failed pool and repeats the setup against
 * SQLite. The dataSource and backend fields are shared state: getConnection needs initialize to
 * have run first, and createSchema reads backend to choose the SQL dialect.
 */
package org.Galvovan.excelTournaments.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.Galvovan.excelTournaments.config.ConfigManager;
import org.Galvovan.excelTournaments.util.DebugLogger;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages HikariCP connections and initializes the tournament database schema.
 *
 * <p>Unless SQLite is requested, the manager connects to MySQL. If MySQL
 * initialization fails and SQLite fallback is enabled, it initializes a local
 * SQLite database instead.</p>
 */
public final class DatabaseManager {

    /**
     * One script holding all table definitions, separated by semicolons. createSchema splits it on
     * ";", so no statement may contain a semicolon inside a literal. IF NOT EXISTS makes reruns
     * harmless, but it also means column changes here never reach tables that already exist.
     */
    private static final String SCHEMA_SQL = """
            CREATE TABLE IF NOT EXISTS tournament_sessions (
                session_id CHAR(36) PRIMARY KEY,
                mode_key VARCHAR(64) NOT NULL,
                started_at BIGINT NOT NULL,
                ends_at BIGINT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS tournament_scores (
                session_id CHAR(36) NOT NULL,
                player_uuid CHAR(36) NOT NULL,
                player_name VARCHAR(16) NOT NULL,
                score INT NOT NULL,
                first_reached_at BIGINT NULL,
                PRIMARY KEY (session_id, player_uuid)
            );

            CREATE TABLE IF NOT EXISTS tournament_history (
                id BIGINT PRIMARY KEY AUTO_INCREMENT,
                session_id CHAR(36) NOT NULL,
                mode_key VARCHAR(64) NOT NULL,
                started_at BIGINT NOT NULL,
                ended_at BIGINT NOT NULL,
                winner_rank INT NOT NULL,
                player_uuid CHAR(36) NOT NULL,
                player_name VARCHAR(16) NOT NULL,
                score INT NOT NULL,
                first_reached_at BIGINT NULL
            );

            CREATE TABLE IF NOT EXISTS player_mode_stats (
                player_uuid CHAR(36) NOT NULL,
                mode_key VARCHAR(64) NOT NULL,
                player_name VARCHAR(16) NOT NULL,
                wins INT NOT NULL,
                best_score INT NOT NULL,
                best_score_achieved_at BIGINT NULL,
                last_seen_at BIGINT NOT NULL,
                PRIMARY KEY (player_uuid, mode_key)
            );
            """;

    private final JavaPlugin plugin;
    private final DebugLogger debugLogger;
    private final ConfigManager configManager;

    /**
     * Stays null until an initialize path builds a pool; getConnection checks for that.
     */
    private HikariDataSource dataSource;
    /**
     * Assigned before its pool is built, so after a failed MySQL attempt it still reads MYSQL
     * until the fallback reassigns it.
     */
    private DatabaseBackend backend;

    /**
     * @param plugin plugin instance that owns this database manager
     * @param debugLogger debug logger used for runtime diagnostics
     * @param configManager configuration source
     */
    public DatabaseManager(
            JavaPlugin plugin,
            DebugLogger debugLogger,
            ConfigManager configManager
    ) {
        this.plugin = plugin;
        this.debugLogger = debugLogger;
        this.configManager = configManager;
    }

    /**
     * Initializes the appropriate database backend and ensures the schema exists.
     */
    public void initialize() {
        // Lowercasing makes the match case-insensitive, so "SQLite" selects SQLite. Any other
        // value, including a misspelling, is treated as MySQL.
        String requestedType = configManager.getDatabaseType().toLowerCase();
        debugLogger.debug("Initializing database manager. Requested type: " + requestedType);

        // This path has no catch, so a failure while SQLite was requested explicitly propagates to
        // the caller.
        if ("sqlite".equals(requestedType)) {
            this.backend = DatabaseBackend.SQLITE;
            initializeSqlite();
            createSchema();
            return;
        }

        try {
            // Must be set before createSchema, which chooses the dialect from it.
            this.backend = DatabaseBackend.MYSQL;
            initializeMySql();
            createSchema();
            debugLogger.debug("MySQL database initialized successfully.");
        } catch (Exception ex) {
            debugLogger.debug("MySQL initialization failed: " + ex.getMessage());

            if (!configManager.isSqliteFallbackEnabled()) {
                throw new IllegalStateException(
                        "MySQL initialization failed and SQLite fallback is disabled.",
                        ex
                );
            }

            debugLogger.debug("Attempting SQLite fallback as configured.");
            // Closes the MySQL pool if it was built, for example when only schema creation failed,
            // before dataSource is overwritten. A null dataSource is skipped by shutdown.
            shutdown();
            this.backend = DatabaseBackend.SQLITE;
            // Failures of the fallback itself are not caught, so they propagate from initialize.
            initializeSqlite();
            createSchema();
        }
    }

    private void initializeMySql() {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("ExcelTournaments-MySQL");
        hikariConfig.setJdbcUrl(
                "jdbc:mysql://" + configManager.getMySqlHost()
                        + ":" + configManager.getMySqlPort()
                        + "/" + configManager.getMySqlDatabase()
                        + "?useSSL=" + configManager.isMySqlUseSsl()
                        + "&allowPublicKeyRetrieval=true&serverTimezone=UTC"
        );
        hikariConfig.setUsername(configManager.getMySqlUsername());
        hikariConfig.setPassword(configManager.getMySqlPassword());
        // At most 10 connections with 2 kept idle. Callers wait up to 10 s for a connection,
        // validation may take 5 s, and Hikari logs a leak warning for any connection held longer
        // than 30 s.
        hikariConfig.setMaximumPoolSize(10);
        hikariConfig.setMinimumIdle(2);
        hikariConfig.setConnectionTimeout(10_000);
        hikariConfig.setValidationTimeout(5_000);
        hikariConfig.setLeakDetectionThreshold(30_000);
        this.dataSource = new HikariDataSource(hikariConfig);
        // Borrows a connection right away, so a bad host or bad credentials fail inside
        // initialize, where the fallback can still catch them.
        validateConnection();
    }

    private void initializeSqlite() {
        // The file name is resolved under the plugin's data folder and may name subfolders, so the
        // parent directories are created first.
        File dbFile = new File(plugin.getDataFolder(), configManager.getSqliteFileName());
        File parent = dbFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("ExcelTournaments-SQLite");
        hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // A single pooled connection means SQLite callers take turns. Each caller waits up to 10 s
        // before getConnection fails.
        hikariConfig.setMaximumPoolSize(1);
        hikariConfig.setConnectionTestQuery("SELECT 1");
        hikariConfig.setConnectionTimeout(10_000);

        this.dataSource = new HikariDataSource(hikariConfig);
        validateConnection();
        debugLogger.debug("SQLite database initialized successfully at " + dbFile.getAbsolutePath());
    }

    private void createSchema() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Only the history id column differs between dialects. The replace needs the exact
            // text "BIGINT PRIMARY KEY AUTO_INCREMENT"; any spacing change in SCHEMA_SQL would
            // leave MySQL syntax in the SQLite script.
            String schema = backend == DatabaseBackend.SQLITE
                    ? SCHEMA_SQL.replace("BIGINT PRIMARY KEY AUTO_INCREMENT", "INTEGER PRIMARY KEY AUTOINCREMENT")
                    : SCHEMA_SQL;
            // The text after the last semicolon is whitespace only, and the empty check skips it.
            // Statements run one at a time, so a failure partway leaves the tables created before
            // it in place.
            for (String sql : schema.split(";")) {
                String trimmed = sql.trim();
                if (!trimmed.isEmpty()) {
                    statement.execute(trimmed);
                }
            }

            debugLogger.debug("Database schema verified successfully.");
        } catch (SQLException ex) {
            // Rethrown unchecked so the catch in initialize can trigger the SQLite fallback.
            throw new IllegalStateException("Failed to create or verify database schema.", ex);
        }
    }

    private void validateConnection() {
        try (Connection connection = dataSource.getConnection()) {
            if (connection == null || connection.isClosed()) {
                throw new SQLException("Database connection validation failed.");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to validate database connection.", ex);
        }
    }

    /**
     * Returns a database connection from the underlying pool.
     *
     * @return JDBC connection
     * @throws SQLException when the pool cannot provide a connection
     */
    public Connection getConnection() throws SQLException {
        // Throws unchecked IllegalStateException rather than SQLException, so callers that catch
        // only SQLException do not handle a call made before initialize.
        if (dataSource == null) {
            throw new IllegalStateException("Database has not been initialized.");
        }

        return dataSource.getConnection();
    }

    /** @return currently active database backend */
    public DatabaseBackend getBackend() {
        return backend;
    }

    /** Closes the connection pool. */
    public void shutdown() {
        // Repeated calls are no-ops. After shutdown dataSource is closed but not null, so
        // getConnection passes its null check and the pool itself rejects the request.
        if (dataSource != null && !dataSource.isClosed()) {
            debugLogger.debug("Shutting down database connection pool.");
            dataSource.close();
        }
    }

    /** Supported database implementations. */
    public enum DatabaseBackend {
        MYSQL,
        SQLITE
    }
}
