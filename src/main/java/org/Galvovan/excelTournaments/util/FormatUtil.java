package org.Galvovan.excelTournaments.util;

import java.util.Map;
import java.util.regex.Pattern;

public final class FormatUtil {

    /**
     * Only the legacy codes 0-9, a-f, k-o and r are matched, in either case. Any other letter
     * after & is left as it is.
     */
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private FormatUtil() {
    }

    /** Turns {@code &} colour codes into the server's section-sign codes. */
    public static String colorize(String text) {
        return text == null ? "" : COLOR_CODE.matcher(text).replaceAll("\u00a7$1");
    }

    /** Replaces each key, such as {@code {player}}, with its value. */
    public static String replacePlaceholders(String text, Map<String, String> replacements) {
        String result = text == null ? "" : text;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // Replacements run one after another in map iteration order, so a value that contains
            // a later key gets replaced too. A null key or value throws.
            result = result.replace(replacement.getKey(), replacement.getValue());
        }
        return result;
    }
}
