/*
 * Builds one guidance sentence from the HTTP status, method and path of a failed Dojo request, and
 * always appends the status code. Provider detail is shown only when no specific status branch
 * applies.
 */
package com.dratebex;

/** Converts Dojo's HTTP failures into actionable, non-sensitive guidance. */
public final class DojoErrorMessage {
    private DojoErrorMessage() {}

    /**
     * Order matters: the 409 and 404 branches for POST /terminal-sessions come before the generic
     * 404 branch. Example: describe(400, "POST", "/payment-intents", "amount: bad") returns "Dojo
     * could not complete this request. amount: bad (HTTP 400)".
     */
    public static String describe(int statusCode, String method, String path, String sanitizedDetail) {
        String guidance;
        if (statusCode == 401) {
            guidance = "Dojo rejected the API key. Check the saved Dojo API key and Sandbox/Live environment in Card Payments.";
        } else if (statusCode == 403) {
            guidance = "Dojo access was denied. Check the account permissions for this terminal.";
        } else if (statusCode == 409 && "POST".equals(method) && "/terminal-sessions".equals(path)) {
            guidance = "Dojo terminal is busy or unavailable. Finish any other transaction and check the terminal is online before retrying. The bill remains open.";
        } else if (statusCode == 404 && "POST".equals(method) && "/terminal-sessions".equals(path)) {
            guidance = "Dojo terminal was not found or is unavailable. Check the saved terminal ID and that the terminal is online.";
        } else if (statusCode == 404) {
            guidance = "Dojo could not find the payment or session. Keep any pending payment for review; do not take another payment until its result is confirmed.";
        } else if (statusCode == 422 && path.endsWith("/cancel")) {
            guidance = "Dojo cannot cancel this session at its current stage. Check the terminal and the pending payment result before retrying.";
        } else if (statusCode == 429) {
            guidance = "Dojo is receiving too many requests. Wait before checking the pending payment again.";
        } else if (statusCode == 408 || statusCode >= 500) {
            guidance = "Dojo is temporarily unavailable or the request timed out. The result may be unresolved; check the pending payment before retrying.";
        } else if (sanitizedDetail != null && !sanitizedDetail.trim().isEmpty()) {
            guidance = "Dojo could not complete this request. " + sanitizedDetail.trim();
        } else {
            guidance = "Dojo could not complete this request.";
        }
        return guidance + " (HTTP " + statusCode + ")";
    }
}
