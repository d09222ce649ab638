/*
 * Fixed set of tournament modes, each pairing a lowercase key used for config and language lookups
 * with a display name. fromKey resolves text to a mode ignoring case, returning empty for null,
 * blank or unknown keys.
 */
package org.Galvovan.excelTournaments.tournament;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum TournamentMode {
    HARVEST("harvest", "Harvest"),
    FISHING("fishing", "Fishing"),
    BLOCKS_BROKEN("blocks_broken", "Blocks Broken"),
    BUILD("build", "Build");

    private final String key;
    private final String displayName;

    TournamentMode(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Example: "Blocks_Broken" becomes "blocks_broken" and matches BLOCKS_BROKEN, while "mining"
     * gives empty.
     */
    public static Optional<TournamentMode> fromKey(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }

        String normalized = key.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(mode -> mode.key.equalsIgnoreCase(normalized))
                .findFirst();
    }
}
