/*
 * Decides how the settings of a card terminal link are cleaned up, validated and turned into a
 * WebSocket URL, for either an on-premises host or a cloud service with two environments.
 * Free-text inputs are trimmed, null is treated as empty, and text is upper-cased before it is
 * compared with the mode and environment constants. Unknown inputs fall back to ON_PREMISE, MUAT
 * or the default port rather than failing. validationError reports the first problem as a
 * user-facing message, and endpoint returns an empty string when it cannot build a usable URL.
 */
package com.dratebex;

import java.util.Locale;

public final class WorldpayIpsSettingsPolicy {
    public static final String ON_PREMISE = "ON_PREMISE";
    public static final String CLOUD = "CLOUD";
    public static final String MUAT = "MUAT";
    public static final String PRODUCTION = "PRODUCTION";
    public static final int CLOUD_PORT = 443;
    public static final int DEFAULT_ON_PREMISE_PORT = 7080;

    private static final String MUAT_HOST = "ws.muat.worldpaypp.com";
    private static final String PRODUCTION_HOST = "ipscloud.worldpay.com";

    private WorldpayIpsSettingsPolicy() {
    }

    /**
     * Any value other than "cloud" in some case, with surrounding spaces allowed, becomes
     * ON_PREMISE. This includes null and empty input.
     */
    public static String normalizeConnectionMode(String value) {
        return CLOUD.equals(normalize(value)) ? CLOUD : ON_PREMISE;
    }

    /**
     * Any value other than "production" in some case becomes MUAT.
     */
    public static String normalizeEnvironment(String value) {
        return PRODUCTION.equals(normalize(value)) ? PRODUCTION : MUAT;
    }

    /**
     * Cloud mode always uses 443 whatever is configured. On premises, a port outside 1 to 65535
     * falls back to the default, so 0 becomes 7080 and 8080 stays 8080.
     */
    public static int normalizedPort(String connectionMode, int configuredPort) {
        if (CLOUD.equals(normalizeConnectionMode(connectionMode))) return CLOUD_PORT;
        return configuredPort >= 1 && configuredPort <= 65535 ? configuredPort : DEFAULT_ON_PREMISE_PORT;
    }

    public static String endpoint(String connectionMode, String environment, String host,
            int onPremisePort, String onPremisePaypoint, String cloudPaypoint) {
        if (CLOUD.equals(normalizeConnectionMode(connectionMode))) {
            String paypoint = trim(cloudPaypoint);
            if (!validPaypointReference(paypoint)) return "";
            String cloudHost = PRODUCTION.equals(normalizeEnvironment(environment))
                    ? PRODUCTION_HOST : MUAT_HOST;
            return "wss://" + cloudHost + ":" + CLOUD_PORT
                    + "/ipc-app/payment/" + paypoint;
        }
        String cleanHost = normalizeHost(host);
        String cleanPaypoint = trim(onPremisePaypoint);
        // An invalid host has already been reduced to an empty string by normalizeHost, so this
        // one test covers both a missing host and a bad host.
        if (cleanHost.isEmpty() || !validPaypointId(cleanPaypoint)) return "";
        return "wss://" + cleanHost + ":"
                + normalizedPort(ON_PREMISE, onPremisePort)
                + "/ipc-app/payment/" + cleanPaypoint;
    }

    /**
     * All four checks trim the value first. A null value becomes empty and never matches, because
     * every pattern needs at least one character.
     */
    public static boolean validPaypointId(String value) {
        return matches(value, "[A-Za-z0-9_-]{1,100}");
    }

    public static boolean validPaypointReference(String value) {
        return matches(value, "[A-Za-z0-9_-]{1,20}");
    }

    public static boolean validPosId(String value) {
        return matches(value, "[A-Za-z0-9]{6}");
    }

    public static boolean validPosReference(String value) {
        return matches(value, "[A-Za-z0-9]{1,15}");
    }

    /**
     * Returns an empty string when the settings are disabled or every check passes. Otherwise it
     * returns only the first failing message, checking the fields in the order they appear here.
     */
    public static String validationError(boolean enabled, String connectionMode, String environment,
            String host, int port, String paypointId, String paypointReference, String posId,
            String posReference, String currency, int connectTimeout, int responseTimeout) {
        if (!enabled) return "";
        if (ON_PREMISE.equals(normalizeConnectionMode(connectionMode))) {
            if (!validOnPremiseHost(host)) {
                return "Enter a valid Worldpay on-premises host IP address or DNS name.";
            }
            if (port < 1 || port > 65535) {
                return "The Worldpay on-premises port must be between 1 and 65535.";
            }
            if (!validPaypointId(paypointId)) {
                return "The Worldpay paypoint ID must be 1 to 100 letters, numbers, underscores or hyphens.";
            }
        } else {
            // Unlike normalizeEnvironment, this does not fall back to MUAT. An unknown environment
            // is reported to the user instead of being silently replaced.
            String normalizedEnvironment = normalize(environment);
            if (!MUAT.equals(normalizedEnvironment) && !PRODUCTION.equals(normalizedEnvironment)) {
                return "Choose MUAT or Production for the Worldpay Cloud environment.";
            }
            if (!validPaypointReference(paypointReference)) {
                return "The Worldpay Cloud paypoint reference must be 1 to 20 letters, numbers, underscores or hyphens.";
            }
        }
        if (!validPosId(posId)) return "The Worldpay POS ID must be exactly 6 letters or numbers.";
        if (!validPosReference(posReference)) {
            return "The Worldpay POS reference must be 1 to 15 letters or numbers.";
        }
        if (!CurrencyProfile.isSupported(currency)) {
            return "The Worldpay currency must be GBP, USD or EUR.";
        }
        if (connectTimeout < 1 || connectTimeout > 120) {
            return "The Worldpay connection timeout must be between 1 and 120 seconds.";
        }
        if (responseTimeout < 15 || responseTimeout > 3600) {
            return "The Worldpay response timeout must be between 15 and 3600 seconds.";
        }
        return "";
    }

    /**
     * Accepts a bare hostname, a dotted IPv4 address, or an IPv6 literal with or without brackets.
     * A port, scheme, path or user part makes the host invalid.
     */
    public static boolean validOnPremiseHost(String value) {
        String host = trim(value);
        if (host.isEmpty() || host.matches(".*\\s+.*")
                || host.contains("://") || host.contains("/")
                || host.contains("?") || host.contains("#") || host.contains("@")) return false;
        // The brackets must come as a pair. For example, "[fe80::1" fails, while "[fe80::1]" is
        // unwrapped to "fe80::1" for the checks below.
        if (host.startsWith("[") || host.endsWith("]")) {
            if (!host.startsWith("[") || !host.endsWith("]")) return false;
            host = host.substring(1, host.length() - 1);
        }
        // IPv6 literal
        if (host.contains(":")) {
            // This is only a shape check: at least two colons, hex digits, colons or dots, and no
            // run of three colons. Group counts are not verified.
            return host.chars().filter(item -> item == ':').count() >= 2
                    && host.matches("[0-9A-Fa-f:.]+") && !host.contains(":::");
        }
        // 253 and 63 are the usual DNS limits for a whole name and for a single label.
        if (!host.matches("[A-Za-z0-9.-]{1,253}") || host.startsWith(".")
                || host.endsWith(".") || host.contains("..")) return false;
        String[] labels = host.split("\\.");
        for (String label : labels) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-")
                    || label.endsWith("-")) return false;
        }
        // Numeric hosts must be dotted IPv4 addresses.
        if (host.matches("[0-9.]+")) {
            if (labels.length != 4) return false;
            for (String octet : labels) {
                try {
                    if (Integer.parseInt(octet) > 255) return false;
                } catch (NumberFormatException error) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds brackets around an IPv6 literal so that the colons are not read as a port separator in
     * the URL. For example, "fe80::1" becomes "[fe80::1]", and an invalid host becomes "".
     */
    private static String normalizeHost(String value) {
        String host = trim(value);
        if (!validOnPremiseHost(host)) return "";
        return host.indexOf(':') >= 0
                && (!host.startsWith("[") || !host.endsWith("]")) ? "[" + host + "]" : host;
    }

    private static boolean matches(String value, String pattern) {
        return trim(value).matches(pattern);
    }

    /**
     * Locale.UK keeps upper-casing independent of the device locale for these ASCII constants.
     */
    private static String normalize(String value) {
        return trim(value).toUpperCase(Locale.UK);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
