/*
 * Turns Dojo error responses into a short, redacted summary and a trace id that can be shown or
 * logged. safeText applies a fixed sequence of regex redactions, then drops the whole text if an
 * identity keyword survives, and finally caps its length. read parses a JSON error body, takes one
 * headline message plus up to three messages for known fields, and prefers a valid body trace id
 * over the response one. safeTrace accepts only short token-like ids. operation reduces a method
 * and path to a fixed label so that ids in the path are not kept.
 */
package com.dratebex;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Extracts only non-identifying diagnostics from Dojo error responses. */
public final class DojoErrorDiagnostics {
    /**
     * Longer text is cut to 509 characters followed by "...".
     */
    private static final int MAX_TEXT = 512;
    /**
     * A whole-word match here, found after redaction, discards the entire text rather than masking
     * only part of it.
     */
    private static final Pattern IDENTITY = Pattern.compile(
            "(?i)\\b(?:cardholder|customer|billing|shipping|address|e-?mail|phone|mobile|pan|cvv|cvc|"
            + "expiry|password|secret|authorization)\\b");
    /**
     * Covers sk_/pk_ keys, Basic or Bearer authorization values, and "api key"/"token"
     * assignments.
     */
    private static final Pattern CREDENTIAL = Pattern.compile(
            "(?i)\\b(?:sk|pk)_[a-z0-9_-]+|\\b(?:Basic|Bearer)\\s+[a-z0-9_+/=.-]+|"
            + "\\b(?:api[_ -]?key|token)\\s*[:=]\\s*\\S+");
    private static final Pattern EMAIL = Pattern.compile(
            "(?i)[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}");
    /**
     * Needs at least 8 characters: a digit, six or more digits, spaces or ().- characters, then a
     * digit, with no letter or digit on either side. "0123 456 789" matches; "12345" does not.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![a-zA-Z0-9])\\+?\\d[\\d\\s().-]{6,}\\d(?![a-zA-Z0-9])");
    /**
     * Up to 8 digits, two or more mask characters, optional separators, then up to 4 digits; for
     * example "12xxxx34".
     */
    private static final Pattern MASKED_CARD = Pattern.compile(
            "\\d{0,8}[xX*\u2022]{2,}[\\s-]*\\d{0,4}");
    private static final Pattern REFERENCE = Pattern.compile(
            "(?i)\\b(?:pi|ts|tm|rfnd|rf|cus)_[a-z0-9_-]+");
    /**
     * Removes whole double-quoted, single-quoted or curly-quoted spans, since quoted text may echo
     * submitted values.
     */
    private static final Pattern QUOTED = Pattern.compile("\"[^\"]*\"|'[^']*'|\u201c[^\u201d]*\u201d");

    private DojoErrorDiagnostics() {}

    /** Returns a redacted, shortened excerpt of provider text. */
    public static String safeText(String value, String... secrets) {
        if (value == null || value.isEmpty()) return "";
        // Oversized text is replaced before any regex runs over it.
        if (value.length() > 16_384) return "Diagnostic text omitted (too long).";
        String safe = value;
        if (secrets != null) {
            // Exact secrets supplied by the caller are replaced first, before the pattern passes
            // can alter their surroundings and stop them matching.
            for (String secret : secrets) if (secret != null && !secret.isEmpty()) safe = safe.replace(secret, "[redacted]");
        }
        safe = CREDENTIAL.matcher(safe).replaceAll("[redacted]");
        safe = QUOTED.matcher(safe).replaceAll("[redacted]");
        // Emails are removed before URLs, and the URL pass catches any http or https link that
        // remains.
        safe = EMAIL.matcher(safe).replaceAll("[redacted]").replaceAll("(?i)https?://\\S+", "[redacted]");
        // References go before NUMBER so that ids containing digits are removed whole instead of
        // leaving fragments.
        safe = REFERENCE.matcher(safe).replaceAll("[redacted]");
        // Masked cards go before NUMBER so the digits around the mask are not left behind.
        safe = MASKED_CARD.matcher(safe).replaceAll("[redacted]");
        safe = NUMBER.matcher(safe).replaceAll("[redacted]");
        // Runs after redaction, so a keyword that appeared only inside a quoted or redacted span
        // no longer triggers the omission.
        if (IDENTITY.matcher(safe).find()) {
            return "Provider detail omitted because it may contain sensitive information.";
        }
        // Control and format characters become spaces, then runs of whitespace collapse to one
        // space.
        safe = safe.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
        if (safe.length() <= MAX_TEXT) return safe;
        return safe.substring(0, MAX_TEXT - 3) + "...";
    }

    static Details read(String body, String responseTraceId, String secret) {
        String summary = "", trace = safeTrace(responseTraceId, secret);
        // A null body, or one longer than 32768 characters, is never parsed; the header trace id
        // is used as is.
        if (body != null && body.length() <= 32_768) {
            try {
                JSONObject error = new JSONObject(body);
                // The first non-blank string among detail, message and title becomes the headline.
                for (String key : new String[] {"detail", "message", "title"}) {
                    Object value = error.opt(key);
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        summary = safeText((String) value, secret);
                        break;
                    }
                }
                // A body trace id replaces the header one only when it passes safeTrace.
                for (String key : new String[] {"traceId", "correlationId", "requestId"}) {
                    Object value = error.opt(key);
                    String candidate = value instanceof String ? safeTrace((String) value, secret) : "";
                    if (!candidate.isEmpty()) { trace = candidate; break; }
                }
                JSONObject errors = error.optJSONObject("errors");
                int shown = 0;
                // At most three field messages in total, across all fields. Fields that safeField
                // does not know are skipped.
                if (errors != null) for (Iterator<String> keys = errors.keys();
                     keys.hasNext() && shown < 3; ) {
                    String originalField = keys.next();
                    String field = safeField(originalField);
                    if (field.isEmpty()) continue;
                    Object value = errors.opt(originalField);
                    // A field's value may be an array of messages or a single string; anything
                    // else yields no messages.
                    JSONArray messages = value instanceof JSONArray ? (JSONArray) value
                            : value instanceof String ? new JSONArray().put(value) : new JSONArray();
                    for (int i = 0; i < messages.length() && shown < 3; i++) {
                        Object part = messages.opt(i);
                        if (!(part instanceof String)) continue;
                        String detail = safeText((String) part, secret);
                        if (!detail.isEmpty()) {
                            // Example: headline "Invalid request" plus an amount error gives
                            // "Invalid request amount: must be positive".
                            summary += (summary.isEmpty() ? "" : " ") + field + ": " + detail;
                            shown++;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Non-JSON provider gateway errors are never displayed directly.
            }
        }
        // The joined summary goes through safeText again, so the combination is also capped at
        // MAX_TEXT.
        return new Details(safeText(summary, secret), trace);
    }

    /** Maps only known request fields to display names, never arbitrary JSON keys. */
    private static String safeField(String pointer) {
        // Strips "$." and lowercases the key, so "$.TerminalId" displays as "terminalId".
        String name = pointer == null ? "" : pointer.replace("$.", "").toLowerCase(Locale.ROOT);
        switch (name) {
            case "amount": return "amount";
            case "terminalid": return "terminalId";
            case "reference": return "reference";
            case "paymentintentid": return "paymentIntentId";
            case "previoustransactionid": return "previousTransactionId";
            case "notes": return "notes";
            case "version": return "version";
            case "idempotencykey": return "idempotencyKey";
            case "currency": case "currencycode": return "currency";
            case "refundreason": return "refundReason";
            default: return "";
        }
    }

    static String safeTrace(String value, String... secrets) {
        if (value == null) return "";
        String trace = value.trim();
        // A trace must be 6 to 128 characters of letters, digits, colon, underscore or hyphen,
        // with at least one letter. "abc-123-def" passes; "123456" fails for having no letter;
        // "pi_abc123" fails as a reference.
        if (trace.length() < 6 || trace.length() > 128) return "";
        if (!trace.matches("[A-Za-z0-9:_-]+")) return "";
        if (!trace.matches(".*[A-Za-z].*")) return "";
        if (CREDENTIAL.matcher(trace).find() || REFERENCE.matcher(trace).find()) return "";
        if (secrets != null) {
            for (String secret : secrets) {
                if (secret != null && !secret.isEmpty() && trace.contains(secret)) return "";
            }
        }
        return trace;
    }

    /** Uses the request path as an operation selector without retaining its IDs. */
    static String operation(String method, String path) {
        // Prefix and exact matches keep only the kind of request. A path with a query string fails
        // the exact checks and falls back to "dojo-request".
        if (path == null) return "dojo-request";
        if ("POST".equals(method) && path.startsWith("/payment-intents/") && path.endsWith("/refunds")) {
            return "refund-create";
        }
        if ("GET".equals(method) && path.startsWith("/payment-intents/")) return "payment-intent-read";
        if ("POST".equals(method) && "/payment-intents".equals(path)) return "payment-intent-create";
        if ("POST".equals(method) && "/terminal-sessions".equals(path)) return "terminal-session-create";
        if ("GET".equals(method) && path.startsWith("/terminal-sessions/")) return "terminal-session-read";
        return "dojo-request";
    }

    /**
     * Pairs the redacted summary with a validated trace id, either of which may be empty.
     */
    static final class Details {
        final String summary;
        final String traceId;
        Details(String summary, String traceId) {
            this.summary = summary;
            this.traceId = traceId;
        }
    }
}
