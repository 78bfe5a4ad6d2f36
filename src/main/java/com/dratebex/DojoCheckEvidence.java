/*
 * Gathers what Dojo status reads reported about a pending card payment, to decide whether its
 * result may be recorded as not supplied and to explain why. Callers pass each read attempt to
 * intent, session or failed, and each of these marks that a read happened. Matching responses set
 * seenFinal when a financially final status appears. A mismatched ID, reference, amount or
 * currency, or a CLIENT_ERROR, sets mismatch. mayReportMissing and supplied summarise the
 * accumulated state, so call them after the reads.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

final class DojoCheckEvidence {
    static final String LABEL = "Final Result Not Supplied by Dojo";
    /**
     * status maps a raw status case-insensitively onto these spellings. "Cancelled" maps to
     * "Canceled", and anything else maps to "Unknown".
     */
    private static final String[] KNOWN = {
        "Created", "Authorized", "Captured", "Refunded", "Reversed", "Canceled", "Expired", "Declined",
        "InitiateRequested", "Initiated", "CancelRequested", "SignatureVerificationRequired",
        "SignatureVerificationAccepted", "SignatureVerificationRejected", "AuthChallenged"
    };
    String intentStatus = "Unknown";
    String sessionStatus = "Unknown";
    /**
     * Holds NOT_REQUESTED, EMPTY, RECEIVED or one of the error codes set by failed. detail turns
     * the value into text.
     */
    String intentRead = "NOT_REQUESTED";
    String sessionRead = "NOT_REQUESTED";
    int intentHttp;
    int sessionHttp;
    private boolean read;
    private boolean seenFinal;
    private boolean mismatch;

    private static String status(String raw) {
        if ("Cancelled".equalsIgnoreCase(raw)) return "Canceled";
        for (String known : KNOWN) if (known.equalsIgnoreCase(raw)) return known;
        return "Unknown";
    }

    private static boolean financiallyFinal(String status) {
        // Only these end states count as final. Authorized or signature-verification states leave
        // the outcome open.
        return "Captured".equals(status) || "Refunded".equals(status)
            || "Reversed".equals(status) || "Canceled".equals(status)
            || "Declined".equals(status);
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }

    void intent(Models.PendingCardPayment payment, DojoPaymentsClient.PaymentIntent intent) {
        read = true;
        intentHttp = 0;
        // && binds tighter than ||, so EMPTY means a null intent, or one with neither an id nor a
        // status.
        intentRead = intent == null || blank(intent.id) && blank(intent.status) ? "EMPTY" : "RECEIVED";
        if ("EMPTY".equals(intentRead)) return;
        // A blank checkoutId on the payment skips the ID comparison, but the intent must still
        // carry an id. On a mismatch the method returns before intentStatus or any session is
        // read.
        if (blank(intent.id) || (!blank(payment.checkoutId)
                && !payment.checkoutId.equals(intent.id))
                || !payment.foreignTransactionId.equals(intent.reference)
                || Math.round(payment.amount * 100.0) != intent.amountMinor
                || !CurrencyProfile.sameSupportedCurrency(payment.currency, intent.currency)) {
            mismatch = true;
            return;
        }
        intentStatus = status(intent.status);
        seenFinal |= financiallyFinal(intentStatus);
        // Only sessions whose id equals the payment's clientTransactionId are observed. If several
        // match, the last one sets sessionStatus.
        for (DojoPaymentsClient.TerminalSession session : intent.sessions) {
            if (session != null && payment.clientTransactionId.equals(session.id)) {
                observeSession(session.status);
            }
        }
    }

    void session(Models.PendingCardPayment payment, DojoPaymentsClient.TerminalSession session) {
        read = true;
        sessionHttp = 0;
        sessionRead = session == null || blank(session.id) && blank(session.status)
            ? "EMPTY" : "RECEIVED";
        if ("EMPTY".equals(sessionRead)) return;
        if (!payment.clientTransactionId.equals(session.id)) {
            mismatch = true;
            return;
        }
        observeSession(session.status);
    }

    private void observeSession(String raw) {
        sessionStatus = status(raw);
        seenFinal |= financiallyFinal(sessionStatus);
    }

    void failed(boolean intentRequest, Exception error) {
        read = true;
        // The local read shadows the field and starts as HTTP_ERROR or CLIENT_ERROR.
        int http = error instanceof DojoRequestException
            ? ((DojoRequestException) error).status : 0;
        String read = http > 0 ? "HTTP_ERROR" : "CLIENT_ERROR";
        if (http == 0) {
            // A plain IOException keeps searching the cause chain for a more specific reason.
            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                // The first cause of a recognised network or JSON type sets the code and stops the
                // walk. An IOException wrapping a SocketTimeoutException ends as TIMEOUT, and an
                // error with no recognised cause keeps CLIENT_ERROR.
                if (cause instanceof SocketTimeoutException) {
                    read = "TIMEOUT";
                } else if (cause instanceof UnknownHostException) {
                    read = "DNS";
                } else if (cause instanceof SSLException) {
                    read = "TLS";
                } else if (cause instanceof ConnectException
                        || cause instanceof NoRouteToHostException) {
                    read = "CONNECT";
                } else if (cause instanceof JSONException) {
                    read = "INVALID_RESPONSE";
                } else {
                    if (cause instanceof IOException) read = "IO_ERROR";
                    continue;
                }
                break;
            }
        }
        if (intentRequest) { intentRead = read; intentHttp = Math.max(0, http); }
        else { sessionRead = read; sessionHttp = Math.max(0, http); }
        // Only an unclassified non-HTTP failure counts as a mismatch and so blocks
        // mayReportMissing. HTTP and network errors do not.
        if ("CLIENT_ERROR".equals(read)) mismatch = true;
    }

    boolean mayReportMissing() {
        // True only when at least one read was recorded, none showed a final status, and nothing
        // contradicted the payment.
        return read && !seenFinal && !mismatch;
    }

    boolean intentReadFailed() {
        // EMPTY and every error code count as failed, while a read that was never requested does
        // not.
        return !"RECEIVED".equals(intentRead) && !"NOT_REQUESTED".equals(intentRead);
    }

    String supplied() {
        return "Payment intent: " + detail(intentStatus, intentRead, intentHttp)
            + ". Terminal session: " + detail(sessionStatus, sessionRead, sessionHttp) + ".";
    }

    private static String detail(String status, String read, int http) {
        // For example, an Unknown status with HTTP_ERROR and code 503 gives "no known status (HTTP
        // 503)".
        String state = "Unknown".equals(status) ? "no known status" : status;
        if ("RECEIVED".equals(read)) return state;
        String reason;
        switch (read) {
            case "EMPTY": reason = "empty response"; break;
            case "NOT_REQUESTED": reason = "not checked directly"; break;
            case "HTTP_ERROR": reason = http > 0 ? "HTTP " + http : "HTTP error"; break;
            case "TIMEOUT": reason = "request timed out"; break;
            case "DNS": case "TLS": case "CONNECT": case "IO_ERROR":
                reason = "connection error"; break;
            case "INVALID_RESPONSE": reason = "unreadable response"; break;
            default: reason = "check unavailable";
        }
        return state + " (" + reason + ")";
    }
}
