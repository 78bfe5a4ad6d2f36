/*
 * Turns user-typed codes into one canonical form. A 64-hex value is lowercased; otherwise
 * whitespace and dashes are removed, case is ignored, and exactly eight characters are required.
 * display() adds the dash back.
 */
package com.dratebex;

import java.util.Locale;

final class TillMigrationCode {
    private TillMigrationCode() {}

    static String normalize(String value) {
        if (value == null || value.length() > 256) return null;
        String trimmed = value.trim();
        if (trimmed.matches("[a-fA-F0-9]{64}")) return trimmed.toLowerCase(Locale.ROOT);
        String compact = trimmed.replaceAll("[ \\t\\r\\n\\f\\x0B-]", "");
        if (!compact.matches("[a-zA-Z2-9]{8}")) return null;
        String code = compact.toUpperCase(Locale.ROOT);
        return code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}") ? code : null;
    }

    static boolean isValid(String value) {
        return normalize(value) != null;
    }

    static String display(String value) {
        String code = normalize(value);
        if (code == null) return value == null ? "" : value;
        return code.length() == 8 ? code.substring(0, 4) + "-" + code.substring(4) : code;
    }
}
