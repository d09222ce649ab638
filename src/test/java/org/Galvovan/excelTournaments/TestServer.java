package org.Galvovan.excelTournaments;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;
import standin.ConsoleHost;

/** The plug-in loaded by the stand-in host from the test class path, driven by console lines. */
final class TestServer implements AutoCloseable {

    private final ConsoleHost host;
    private final Path dataFolder;
    private String enableOutput;

    private TestServer(Path folder) {
        // Host output is thrown away. Callers read what enable, run and tick return instead.
        this.host = new ConsoleHost(folder.toFile(), new PrintStream(PrintStream.nullOutputStream()));
        // The plug-in saves and reads its files under plugins/ExcelTournaments in the given
        // folder.
        this.dataFolder = folder.resolve("plugins/ExcelTournaments");
    }

    /** Enables the plug-in in the folder with config.yml set as given: path, value, path, value... */
    static TestServer start(Path folder, Object... settings) {
        TestServer server = new TestServer(folder);
        // Written before loading so that enable sees the values. An existing config.yml is edited,
        // not replaced, so a later start in the same folder keeps earlier settings.
        server.configure("config.yml", settings);
        try {
            server.host.load(TestServer.class.getClassLoader());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        server.enableOutput = server.host.enable();
        return server;
    }

    String enableOutput() {
        return enableOutput;
    }

    /** Runs console lines and returns what was printed. */
    String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) {
            printed.append(host.run(line));
        }
        return printed.toString();
    }

    String tick(int ticks) {
        return host.tick(ticks);
    }

    /** Resolves one %exceltournaments_...% placeholder for the player. */
    String papi(String player, String key) {
        // Takes the text after the first "[papi] " up to the end of that line, or null when
        // nothing was printed.
        Matcher matcher = Pattern.compile("\\[papi] (.*)").matcher(run("papi " + player + " %exceltournaments_" + key + "%"));
        return matcher.find() ? matcher.group(1) : null;
    }

    Path dataFolder() {
        return dataFolder;
    }

    /** Sets values in a yml file of the data folder (copied from the plug-in's own when missing). */
    @SuppressWarnings("unchecked")
    void configure(String file, Object... settings) {
        Path target = dataFolder.resolve(file);
        // Edits the data-folder copy when present, otherwise starts from the class path resource.
        try (InputStream in = Files.exists(target) ? Files.newInputStream(target)
                : TestServer.class.getClassLoader().getResourceAsStream(file)) {
            Map<String, Object> root = new Yaml().load(in);
            // Settings must come in path/value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                String[] keys = ((String) settings[i]).split("\\.");
                Map<String, Object> node = root;
                for (int k = 0; k < keys.length - 1; k++) {
                    // Creates missing parent sections. A parent that already holds a non-map value
                    // throws ClassCastException.
                    node = (Map<String, Object>) node.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
                }
                node.put(keys[keys.length - 1], settings[i + 1]);
            }
            Files.createDirectories(dataFolder);
            // Writes the whole file back. The running plug-in sees the change only after its own
            // reload or a restart.
            Files.writeString(target, new Yaml().dump(root));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void close() {
        // Stopping saves the session, so a later start in the same folder can resume it.
        run("stop");
    }
}
