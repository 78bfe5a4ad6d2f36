/*
 * Turns raw Dojo terminal statuses and messages into short text for the cashier. latest picks one
 * message from parallel message and timestamp arrays. message, detail and lastMessage then wrap a
 * status and a message with fallback text. All of them pass input through words, so control
 * characters, length and camel-case codes are cleaned the same way.
 */
package com.dratebex;

import java.time.Instant;

/** Small pure helper for user-facing Dojo terminal wait messages. */
public final class DojoTerminalProgress {
    private DojoTerminalProgress() {}

    /** Returns the newest non-empty timestamped Dojo message, falling back to the last non-empty message when no timestamp parses. */
    public static String latest(String[] messages, String[] timestampsUtc) {
        String newest = "";
        Instant newestAt = null;
        String lastNonEmpty = "";
        for (int i = 0; i < messages.length; i++) {
            String message = messages[i];
            if (message == null || message.trim().isEmpty()) continue;
            lastNonEmpty = messages[i].trim();
            try {
                // If timestampsUtc is shorter than messages, this read throws and the catch below
                // handles it, so that message only counts toward the fallback.
                Instant at = Instant.parse(timestampsUtc[i]);
                // !isBefore lets an equal timestamp replace the current pick, so of two messages
                // stamped 10:00:00Z the later array entry wins.
                if (newestAt == null || !at.isBefore(newestAt)) {
                    newest = lastNonEmpty;
                    newestAt = at;
                }
            } catch (Exception ignored) {
                // A missing or unparseable timestamp leaves this message out of the newest choice.
            }
        }
        // The result falls back to the last non-empty message by array order only when no
        // timestamp parsed; all-empty input gives an empty string.
        return newestAt == null ? lastNonEmpty : newest;
    }

    /** Prefers a server-described Dojo message and keeps non-startup statuses visible as fallback. */
    public static String message(String status, String lastMessage) {
        String message = words(lastMessage);
        if (!message.isEmpty()) return message;
        // Startup statuses are kept out of this fallback, so an Initiated session with no message
        // shows the generic wait text.
        if (!starting(status) && !result(status).isEmpty()) return "Waiting for Dojo terminal: " + result(status);
        return "Waiting for Dojo terminal…";
    }

    /** Normalises both cancelled spellings and otherwise returns the cleaned status. */
    public static String result(String status) {
        if ("Canceled".equalsIgnoreCase(status) || "Cancelled".equalsIgnoreCase(status)) return "Cancelled";
        return words(status);
    }

    /** Shows the terminal status and output, with fallbacks when either is missing. */
    public static String detail(String status, String lastMessage) {
        // During startup only the output line appears.
        if (starting(status)) return "Terminal output: " + message(status, lastMessage);
        return "Terminal status: " + (result(status).isEmpty() ? "Not yet confirmed" : result(status))
                + "\nTerminal output: " + (words(lastMessage).isEmpty() ? "No terminal message received" : words(lastMessage));
    }

    /** Shows a terminal message, or an explicit fallback when none has been sent. */
    public static String lastMessage(String value) {
        String clean = words(value);
        return clean.isEmpty() ? "No terminal message received." : "Last terminal message: " + clean;
    }

    private static boolean starting(String status) {
        return "Initiated".equalsIgnoreCase(status) || "InitiateRequested".equalsIgnoreCase(status);
    }

    private static String words(String value) {
        if (value == null) return "";
        // Control characters become spaces, then the text is trimmed and cut to 100 characters
        // before camel-case splitting, so InitiateRequested becomes Initiate Requested.
        String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (clean.length() > 100) clean = clean.substring(0, 100);
        // Split compact camel-case codes into separate words.
        return clean.replaceAll("([a-z])([A-Z])", "$1 $2");
    }
}
