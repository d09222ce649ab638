// Stand-in for a Paper server with PlaceholderAPI: loads the plug-in jar, ticks its scheduler 20 times a second,
// reads console lines (commands, or actions that play the game's part) and prints what a server would show.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class ConsoleHost implements Server, PluginManager, BukkitScheduler {

    private static final World WORLD = () -> "world";
    private static final Map<Material, Integer> CROP_MAXIMUM_AGE = Map.of(
            Material.WHEAT, 7, Material.CARROTS, 7, Material.POTATOES, 7, Material.BEETROOTS, 3, Material.NETHER_WART, 3);

    private final File workFolder;
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> knownPlayers = new LinkedHashMap<>();
    private final List<StandInPlayer> onlinePlayers = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private boolean enabled;
    private boolean stopped;
    private long currentTick;

    public ConsoleHost(File workFolder, PrintStream out) {
        this.workFolder = workFolder;
        this.out = out;
        Bukkit.setServer(this);
        plugins.put("PlaceholderAPI", () -> "PlaceholderAPI");
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = String.valueOf(record.getLoggerName());
                print("[" + record.getLevel() + "] [" + name.substring(name.lastIndexOf('.') + 1) + "] "
                        + new SimpleFormatter().formatMessage(record));
                for (Throwable cause = record.getThrown(); cause != null; cause = cause.getCause()) {
                    print("    " + cause);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts the host on the plug-in jar named by the first argument, reading lines from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin.jar <plug-in jar>");
            System.exit(2);
        }
        ConsoleHost host = new ConsoleHost(new File("."), System.out);
        host.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleHost.class.getClassLoader()));
        host.enable();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (!host.stopped) {
            if (System.nanoTime() >= nextTick) {
                host.tick(1);
                nextTick = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            }
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                host.run(line);
            }
        }
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and gives it plugins/&lt;name&gt; as its data folder. */
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(workFolder, "plugins/" + description.getName()));
        plugins.put(description.getName(), plugin);
    }

    /** Enables the plug-in, as the server does at start-up, and returns what was printed meanwhile. */
    public String enable() {
        int start = printedLength();
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onEnable();
            enabled = true;
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disable();
        }
        return printedSince(start);
    }

    public void disable() {
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        enabled = false;
        tasks.clear();
        registrations.clear();
    }

    /** Handles one console line and returns what was printed meanwhile. */
    public String run(String line) {
        int start = printedLength();
        print("> " + line);
        try {
            handle(line);
        } catch (RuntimeException ex) {
            print("[host] cannot do that: " + ex.getMessage());
        }
        return printedSince(start);
    }

    /** Runs the given number of scheduler ticks and returns what was printed meanwhile. */
    public String tick(int ticks) {
        int start = printedLength();
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (ScheduledTask task : List.copyOf(tasks)) {
                if (task.cancelled || task.nextRun > currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    task.cancelled = true;
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.WARNING, "A scheduled task threw an exception", ex);
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
        return printedSince(start);
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "join" -> join(words[1]);
            case "quit" -> quit(player(words[1]));
            case "break" -> callEvent(new BlockBreakEvent(block(words), player(words[1])));
            case "place" -> callEvent(new BlockPlaceEvent(block(words), player(words[1])));
            case "fish" -> callEvent(new PlayerFishEvent(player(words[1]),
                    PlayerFishEvent.State.valueOf(words[2].toUpperCase(Locale.ROOT))));
            case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "as" -> execute(player(words[1]), rest(line, 2));
            case "tab" -> print("[tab] " + String.join(" ", tabComplete(rest(line, 1))));
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(
                    knownPlayers.get(words[1].toLowerCase(Locale.ROOT)), rest(line, 2)));
            case "wait" -> {
                for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) {
                    sleep();
                    tick(1);
                }
            }
            case "stop" -> {
                if (enabled) {
                    disable();
                }
                stopped = true;
            }
            default -> execute(console, line.trim());
        }
    }

    private void join(String name) {
        StandInPlayer player = knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new StandInPlayer(this::print, name));
        if (!onlinePlayers.contains(player)) {
            onlinePlayers.add(player);
            print("[server] " + player.getName() + " joined the game");
            callEvent(new PlayerJoinEvent(player));
        }
    }

    private void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
        print("[server] " + player.getName() + " left the game");
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A block from "&lt;action&gt; &lt;player&gt; &lt;material&gt; [x y z] [crop age]"; crops are fully grown unless an age is given. */
    private static Block block(String[] words) {
        Material material = Material.valueOf(words[2].toUpperCase(Locale.ROOT));
        int[] position = {0, 64, 0};
        for (int i = 0; i < 3 && i + 3 < words.length; i++) {
            position[i] = Integer.parseInt(words[i + 3]);
        }
        Integer maximumAge = CROP_MAXIMUM_AGE.get(material);
        BlockData data = maximumAge == null
                ? new BlockData() { }
                : new CropData(words.length > 6 ? Integer.parseInt(words[6]) : maximumAge, maximumAge);
        return new StandInBlock(material, position[0], position[1], position[2], data);
    }

    private static String rest(String line, int skippedWords) {
        String[] parts = line.stripLeading().split(" +", skippedWords + 1);
        return parts.length > skippedWords ? parts[skippedWords] : "";
    }

    private boolean execute(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split("\\s+");
        PluginCommand command = command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Only the executor runs: no plugin.yml permission is tested first, and a false result
        // sends no usage text, both of which Bukkit's PluginCommand does.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private List<String> tabComplete(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        // The completer's list is used exactly as returned; for a null result, Bukkit would offer
        // online player names instead.
        return command.getTabCompleter().onTabComplete(console, command, parts[0],
                Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void callEvent(Event event) {
        for (Registration handler : List.copyOf(registrations)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.method.getAnnotation(EventHandler.class).ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + plugin.getName(), ex.getCause());
            }
        }
    }

    private synchronized int printedLength() {
        return printed.length();
    }

    private synchronized String printedSince(int start) {
        return printed.substring(start);
    }

    private synchronized void print(String text) {
        String plain = text.replaceAll("§.", "");
        out.println(plain);
        printed.append(plain).append('\n');
    }

    private static void sleep() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods sees only public handlers, and registrations keep no priority, so events
        // reach handlers in list order; Bukkit also picks up a listener's non-public handlers and
        // calls them by EventPriority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                registrations.add(new Registration(listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers);
    }

    @Override
    public Player getPlayerExact(String name) {
        return onlinePlayers.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return knownPlayers.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[dispatch] " + commandLine);
        return command(commandLine.split("\\s+")[0]) != null && execute(sender, commandLine);
    }

    /** The enabled plug-in's command of that name, or null. */
    private PluginCommand command(String label) {
        return enabled ? plugin.getCommand(label) : null;
    }

    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return onlinePlayers.size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Title, colour, style and flags are not passed to the bar, where Bukkit's bar is created
        // with them.
        return new StandInBossBar(this::print);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskTimer(owner, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // Here a period of zero means a single run, which runTask and runTaskLater rely on;
        // Bukkit's runTaskTimer turns a zero period into one tick and repeats the task.
        ScheduledTask scheduled = new ScheduledTask(task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    private static final class ScheduledTask implements BukkitTask {

        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private ScheduledTask(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private record Registration(Listener listener, Method method) {
    }

    private record CropData(int getAge, int getMaximumAge) implements Ageable {
    }

    private record StandInBlock(Material getType, int getX, int getY, int getZ, BlockData getBlockData)
            implements Block {

        @Override
        public Location getLocation() {
            return new Location(WORLD, getX, getY, getZ);
        }
    }
}
