/*
 * Moves a pending card payment through provider stages: create a payment intent, then start a
 * terminal session on it, with the stage stored as dojoPhase. Each stage change is written with
 * persist. persist compares a copy taken before the change with the stored record and refuses to
 * write if they differ. requireCurrent repeats that check just before provider calls. run may
 * create intents and sessions, while recover only looks up and adopts what already exists.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

public final class DojoSaleStart {
    private DojoSaleStart() { }

    public interface Store {
        Models.PendingCardPayment load() throws Exception;
        void save(Models.PendingCardPayment pending) throws Exception;
        /**
         * The default compares against a fresh load and then saves, as two separate Store calls. A
         * Store may override it with its own compare-and-set.
         */
        default boolean saveIfUnchanged(Models.PendingCardPayment expected,
                                        Models.PendingCardPayment updated) throws Exception {
            if (!sameDurableState(expected, load())) return false;
            save(updated);
            return true;
        }
    }

    public interface Gateway {
        DojoPaymentsClient.PaymentIntent create(Models.PendingCardPayment pending) throws Exception;
        DojoPaymentsClient.PaymentIntent find(Models.PendingCardPayment pending) throws Exception;
        DojoPaymentsClient.PaymentIntent get(String intentId) throws Exception;
        DojoPaymentsClient.TerminalSession start(String intentId) throws Exception;
    }

    /**
     * Both entry points are synchronized on the class, so stage changes within one process run one
     * at a time.
     */
    public static synchronized Models.PendingCardPayment run(
            Models.PendingCardPayment requested, Store store, Gateway gateway) throws Exception {
        return run(requested, store, gateway, true);
    }

    public static synchronized Models.PendingCardPayment recover(
            Models.PendingCardPayment requested, Store store, Gateway gateway) throws Exception {
        return run(requested, store, gateway, false);
    }

    private static Models.PendingCardPayment run(
            Models.PendingCardPayment requested, Store store, Gateway gateway,
            boolean allowNewProviderRequest) throws Exception {
        Models.PendingCardPayment current = store.load();
        if (current == null || !current.active || !sameIdentity(current, requested)) {
            throw new IllegalStateException("Dojo request changed. Refresh the pending payment before continuing.");
        }
        // This phase keeps the payment active but stops both entry points here.
        if ("INTENT_NOT_SENT".equals(current.dojoPhase))
            throw new IllegalStateException(
                    "This Dojo request was not sent. Choose Retry or Cancel before continuing.");
        if (!"NEW".equals(current.dojoPhase) && !"INTENT_REQUESTED".equals(current.dojoPhase)
                && !"INTENT_READY".equals(current.dojoPhase)
                && !"SESSION_REQUESTED".equals(current.dojoPhase)
                && !"SESSION_READY".equals(current.dojoPhase)
                && !"RETRYABLE".equals(current.dojoPhase))
            throw new IllegalStateException("Dojo request stage is unknown. Keep pending for review.");
        DojoPaymentsClient.PaymentIntent intent;
        // The phase is saved as INTENT_REQUESTED before create. After a crash, the next call
        // therefore looks the intent up with find instead of creating a second one.
        if (allowNewProviderRequest && "NEW".equals(current.dojoPhase)) {
            Models.PendingCardPayment before = copy(current);
            current.dojoPhase = "INTENT_REQUESTED";
            persist(store, before, current);
            try {
                intent = gateway.create(current);
            } catch (DojoRequestException failed) {
                // A request that was never sent becomes INTENT_NOT_SENT and stays active. Any
                // other definite rejection deactivates the payment as REJECTED. Other failures
                // leave INTENT_REQUESTED, so the next call takes the find path.
                if (failed.definitelyRejected()) {
                    Models.PendingCardPayment beforeRejection = copy(current);
                    if (failed.definitelyNotDispatched()) {
                        current.dojoPhase = "INTENT_NOT_SENT";
                    } else {
                        current.active = false;
                        current.dojoPhase = "REJECTED";
                    }
                    persist(store, beforeRejection, current);
                }
                throw failed;
            }
            verify(current, intent);
            Models.PendingCardPayment beforeIntentReady = copy(current);
            current.checkoutId = intent.id;
            current.dojoPhase = "INTENT_READY";
            persist(store, beforeIntentReady, current);
        } else if (current.checkoutId.isEmpty()) {
            intent = gateway.find(current);
            if (intent == null) throw new IllegalStateException(
                    "Dojo creation result is still unknown. Keep this payment "
                            + "pending and check again; do not start another payment.");
            verify(current, intent);
            Models.PendingCardPayment before = copy(current);
            current.checkoutId = intent.id;
            // Later phases are kept, so a SESSION_REQUESTED record without a checkout id still
            // goes on to session adoption below.
            if ("NEW".equals(current.dojoPhase) || "INTENT_REQUESTED".equals(current.dojoPhase)) {
                current.dojoPhase = "INTENT_READY";
            }
            persist(store, before, current);
        } else { intent = gateway.get(current.checkoutId); verify(current, intent); }
        requireCurrent(store, current);
        // A stored session id means the terminal request is already known, and the record is
        // returned unchanged unless the phase is RETRYABLE.
        if (!current.clientTransactionId.isEmpty()
                && !"RETRYABLE".equals(current.dojoPhase))
            return current;
        // Because && binds before ||, sessions are adopted instead of started when recovering or
        // when the phase is neither INTENT_READY nor RETRYABLE.
        if (!"INTENT_READY".equals(current.dojoPhase)
                && !"RETRYABLE".equals(current.dojoPhase)
                || !allowNewProviderRequest) {
            List<DojoPaymentsClient.TerminalSession> candidates = new ArrayList<>();
            // Sessions listed in dojoPreviousSessions are skipped. Wrapping both sides in commas
            // stops s1 from matching inside s10. For example, previous "s1,s2" with sessions s1,
            // s2 and s3 leaves only s3. Every remaining session must be on the stored terminal.
            for (DojoPaymentsClient.TerminalSession candidate : intent.sessions) {
                if (!("," + current.dojoPreviousSessions + ",")
                        .contains("," + candidate.id + ",")) {
                    if (!current.dojoTerminal.equals(candidate.terminalId))
                        throw new IllegalStateException("Dojo session terminal differs; keep pending for review.");
                    candidates.add(candidate);
                }
            }
            // Zero or several new sessions cannot be resolved to one, so nothing is adopted.
            if (candidates.size() != 1) throw new IllegalStateException(
                    "Dojo terminal request is unresolved. Keep pending and check "
                            + "again; no request was repeated.");
            Models.PendingCardPayment beforeSession = copy(current);
            current.clientTransactionId = candidates.get(0).id;
            current.dojoPhase = "SESSION_READY";
            persist(store, beforeSession, current);
            return current;
        }
        // A new session is started only on an intent still in Created status.
        if (!"Created".equalsIgnoreCase(intent.status))
            throw new IllegalStateException("Dojo intent is no longer unpaid. "
                    + "Keep pending for review; no new payment was requested.");
        StringBuilder previous = new StringBuilder();
        // Every earlier session must have ended Declined or Canceled. Their ids are saved so a
        // later adoption can tell the new session apart.
        for (DojoPaymentsClient.TerminalSession session : intent.sessions) {
            if (!("Declined".equalsIgnoreCase(session.status)
                    || "Canceled".equalsIgnoreCase(session.status)))
                throw new IllegalStateException("An earlier Dojo session is unresolved. Check it before retrying.");
            if (previous.length() > 0) previous.append(',');
            previous.append(session.id);
        }
        Models.PendingCardPayment beforeStart = copy(current);
        current.dojoPreviousSessions = previous.toString();
        current.clientTransactionId = "";
        current.dojoPhase = "SESSION_REQUESTED";
        // Saved as SESSION_REQUESTED before start, so a crash after the call leaves a record that
        // adoption can finish from the intent's session list.
        persist(store, beforeStart, current);
        // Reloads again right before the provider call, so a change made after the save also stops
        // the start.
        requireCurrent(store, current);
        DojoPaymentsClient.TerminalSession started;
        try { started = gateway.start(current.checkoutId); }
        catch (DojoRequestException failed) {
            // A definite rejection deactivates the payment as RETRYABLE, which
            // DojoStartFailurePolicy turns into RETRY. Other failures leave SESSION_REQUESTED for
            // adoption.
            if (failed.definitelyRejected()) {
                Models.PendingCardPayment beforeRetryable = copy(current);
                current.active = false;
                current.dojoPhase = "RETRYABLE";
                persist(store, beforeRetryable, current);
            }
            throw failed;
        }
        if (started.id.isEmpty() || !current.dojoTerminal.equals(started.terminalId))
            throw new IllegalStateException("Dojo returned an invalid session; keep pending for review.");
        Models.PendingCardPayment beforeReady = copy(current);
        current.clientTransactionId = started.id;
        current.dojoPhase = "SESSION_READY";
        persist(store, beforeReady, current);
        return current;
    }

    /**
     * A stored checkout id must equal the intent id, the reference must equal foreignTransactionId
     * and the currency must match ignoring case. The amount is compared in minor units after
     * rounding amount times 100, so 12.50 becomes 1250.
     */
    private static void verify(Models.PendingCardPayment requested,
                               DojoPaymentsClient.PaymentIntent intent) {
        if (intent == null || intent.id.isEmpty()
                || (!requested.checkoutId.isEmpty()
                && !requested.checkoutId.equals(intent.id))
                || !requested.foreignTransactionId.equals(intent.reference)
                || Math.round(requested.amount * 100) != intent.amountMinor
                || !requested.currency.equalsIgnoreCase(intent.currency))
            throw new IllegalStateException("Dojo payment identity/amount differs. Keep pending for review.");
    }

    /**
     * Identity plus every field that stage changes write. persist and requireCurrent use it as
     * their comparison.
     */
    public static boolean sameDurableState(Models.PendingCardPayment expected,
                                           Models.PendingCardPayment actual) {
        return sameIdentity(expected, actual)
                && expected.active == actual.active
                && text(expected.dojoPhase).equals(text(actual.dojoPhase))
                && text(expected.checkoutId).equals(text(actual.checkoutId))
                && text(expected.clientTransactionId).equals(text(actual.clientTransactionId))
                && text(expected.dojoPreviousSessions)
                .equals(text(actual.dojoPreviousSessions));
    }

    /**
     * Null strings count as empty, but foreignTransactionId must be non-empty and both amounts
     * finite. Amounts are compared as rounded hundredths.
     */
    private static boolean sameIdentity(Models.PendingCardPayment expected,
                                        Models.PendingCardPayment actual) {
        return expected != null && actual != null
                && expected.billId == actual.billId
                && expected.billNo == actual.billNo
                && !text(expected.foreignTransactionId).isEmpty()
                && text(expected.foreignTransactionId)
                .equals(text(actual.foreignTransactionId))
                && text(expected.provider).equalsIgnoreCase(text(actual.provider))
                && Double.isFinite(expected.amount) && Double.isFinite(actual.amount)
                && Math.round(expected.amount * 100) == Math.round(actual.amount * 100)
                && text(expected.currency).equalsIgnoreCase(text(actual.currency))
                && text(expected.dojoAccount).equals(text(actual.dojoAccount))
                && text(expected.dojoTerminal).equals(text(actual.dojoTerminal))
                && text(expected.dojoEnvironment).equals(text(actual.dojoEnvironment))
                && expected.dojoCloseTestBill == actual.dojoCloseTestBill
                && text(expected.createdAt).equals(text(actual.createdAt));
    }

    /**
     * On a mismatch the call stops before the next provider request and the stored record is left
     * as the other writer wrote it.
     */
    private static void persist(Store store,
                                Models.PendingCardPayment expected,
                                Models.PendingCardPayment updated) throws Exception {
        if (!store.saveIfUnchanged(expected, updated))
            throw new IllegalStateException(
                    "Dojo request changed. No further payment request was sent.");
    }

    private static void requireCurrent(Store store,
                                       Models.PendingCardPayment expected) throws Exception {
        if (!sameDurableState(expected, store.load()))
            throw new IllegalStateException(
                    "Dojo request changed. No further payment request was sent.");
    }

    private static String text(String value) { return value == null ? "" : value; }

    /**
     * The snapshot becomes the expected value for persist. It must copy every field that
     * sameDurableState compares, or saves would be refused.
     */
    private static Models.PendingCardPayment copy(Models.PendingCardPayment source) {
        Models.PendingCardPayment target = new Models.PendingCardPayment();
        target.active = source.active; target.billId = source.billId; target.billNo = source.billNo;
        target.amount = source.amount; target.currency = source.currency;
        target.provider = source.provider; target.foreignTransactionId = source.foreignTransactionId;
        target.checkoutId = source.checkoutId; target.clientTransactionId = source.clientTransactionId;
        target.createdAt = source.createdAt;
        target.dojoPhase = source.dojoPhase; target.dojoAccount = source.dojoAccount;
        target.dojoTerminal = source.dojoTerminal;
        target.dojoPreviousSessions = source.dojoPreviousSessions;
        target.dojoEnvironment = source.dojoEnvironment;
        target.dojoCloseTestBill = source.dojoCloseTestBill;
        return target;
    }
}
