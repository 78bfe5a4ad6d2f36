/*
 * Runs one provider refund against a saved Record so that a repeated call carries on with the same
 * refund instead of starting another. run reloads the row and checks the payment intent from
 * Gateway.get. It saves the refunded total seen before the refund as baseline and marks the row
 * REQUESTED before calling Gateway.refund. It then stores the returned refund id and polls the
 * intent until its refunded total reaches baseline plus the refund. Each state change is saved
 * before the next provider call, so a rerun resumes from the stored row.
 */
package com.dratebex;

public final class DojoRefundOperation {
    private DojoRefundOperation() { }

    public static final class Record {
        public int id;
        public String key = "";
        public String refundId = "";
        public String status = "PENDING";
        public long baseline = -1L;
    }

    public interface Store {
        Record load(int id) throws Exception;
        void save(Record row) throws Exception;
    }

    public interface Gateway {
        DojoPaymentsClient.PaymentIntent get() throws Exception;
        String refund(long amountMinor, String key) throws Exception;
    }

    private static final int VERIFICATION_READS = 3;
    private static final long VERIFICATION_DELAY_MS = 500L;

    public static Record run(
            Record requested, Store store, Gateway gateway,
            String paymentId, String currency, long totalMinor,
            long refundMinor) throws Exception {
        return run(requested, store, gateway, paymentId, currency, totalMinor, refundMinor, Thread::sleep);
    }

    /**
     * Synchronized on the class, so runs in one process never interleave their loads, provider
     * calls and saves. The public overload passes Thread::sleep as the sleeper.
     */
    static synchronized Record run(
            Record requested, Store store, Gateway gateway,
            String paymentId, String currency, long totalMinor,
            long refundMinor, Sleeper sleeper) throws Exception {
        Record row = store.load(requested.id);
        if (row == null || !row.key.equals(requested.key)) {
            throw new IllegalStateException("Refund operation changed. Reopen the original refund bill.");
        }
        if (refundMinor <= 0 || row.key.isEmpty()) throw new IllegalArgumentException("Invalid Dojo refund operation.");
        if ("FAILED".equalsIgnoreCase(row.status)
                || "CANCELLED".equalsIgnoreCase(row.status)
                || "EXPIRED".equalsIgnoreCase(row.status)) {
            throw new IllegalStateException("This Dojo refund operation is closed. "
                    + "Review its original refund bill; do not resend it.");
        }
        // Taken from the row as loaded, before baseline is saved below. Once a baseline is stored,
        // later runs never count as first attempts.
        boolean firstAttempt = row.baseline < 0 && row.refundId.isEmpty()
                && "PENDING".equals(row.status);
        DojoPaymentsClient.PaymentIntent intent = gateway.get();
        verify(intent, paymentId, currency, totalMinor);
        if (row.baseline < 0) {
            if (!row.refundId.isEmpty()) {
                throw new IllegalStateException("Saved Dojo refund baseline is missing. Keep pending for review.");
            }
            // Only checked when no baseline is stored yet. For example, a total of 1000 with 200
            // already refunded allows at most 800.
            if (refundMinor > totalMinor - intent.refundedMinor) {
                throw new IllegalArgumentException("Refund exceeds the provider's remaining balance.");
            }
            // Saved before any refund call, so a rerun measures progress from the same start
            // rather than from a total that already includes this refund.
            row.baseline = intent.refundedMinor;
            store.save(row);
        }
        // Example: baseline 200 plus refund 300 gives a target of 500. addExact throws on overflow
        // instead of wrapping.
        long target = Math.addExact(row.baseline, refundMinor);
        if (target > totalMinor) throw new IllegalStateException("Provider refunds differ from this operation. Keep pending for review.");
        verifyMovement(intent, row.baseline, target);
        // A refund is sent only while no reference is stored. A row left REQUESTED without one by
        // an interrupted run sends again with the same row key.
        if (!"SUCCESSFUL".equals(row.status) && row.refundId.isEmpty()) {
            row.status = "REQUESTED";
            store.save(row);
            String refundId;
            try {
                refundId = gateway.refund(refundMinor, row.key);
            } catch (DojoRequestException invalid) {
                // Only a first attempt that definitelyRejected accepts can close the row. A fresh
                // read must also show the refunded total still at baseline and the payment still
                // Captured.
                if (firstAttempt && invalid.definitelyRejected()) {
                    try {
                        DojoPaymentsClient.PaymentIntent current = gateway.get();
                        verify(current, paymentId, currency, totalMinor);
                        if (current.refundedMinor == row.baseline
                                && "Captured".equalsIgnoreCase(current.status)) {
                            row.status = "FAILED";
                            store.save(row);
                            throw new FirstAttemptRejection(invalid);
                        }
                    } catch (FirstAttemptRejection terminal) {
                        // Rethrown here because the catch of Exception below would otherwise
                        // replace it. Any failure of the confirming read rethrows the provider
                        // error and leaves the row REQUESTED.
                        throw terminal;
                    } catch (Exception ignored) {
                        throw invalid;
                    }
                }
                throw invalid;
            }
            if (refundId == null || refundId.trim().isEmpty()) {
                throw new IllegalStateException("Dojo did not return a refund reference. Keep pending for review.");
            }
            row.refundId = refundId;
            store.save(row);
        }
        // A refund that reaches the full total must read Refunded; for example, total 1000,
        // baseline 200 and refund 800 give target 1000. Any smaller target must still read
        // Captured.
        String expectedStatus = target == totalMinor ? "Refunded" : "Captured";
        // Up to three reads with 500 ms pauses between them and none before the first. Each read
        // is checked again, so a total past the target throws instead of waiting.
        for (int attempt = 0; attempt < VERIFICATION_READS; attempt++) {
            if (attempt > 0) sleeper.sleep(VERIFICATION_DELAY_MS);
            DojoPaymentsClient.PaymentIntent current = gateway.get();
            verify(current, paymentId, currency, totalMinor);
            verifyMovement(current, row.baseline, target);
            if (current.refundedMinor == target && expectedStatus.equalsIgnoreCase(current.status)) {
                if (!"SUCCESSFUL".equals(row.status)) {
                    row.status = "SUCCESSFUL";
                    store.save(row);
                }
                return row;
            }
        }
        // The row keeps its refund id, so a later run skips the refund call and only repeats these
        // reads.
        throw new IllegalStateException("Dojo refund is not yet confirmed. Keep the refund pending and check again.");
    }

    private static void verifyMovement(
            DojoPaymentsClient.PaymentIntent intent, long baseline, long allowedMaximum) {
        if (intent.refundedMinor < baseline || intent.refundedMinor > allowedMaximum) {
            throw new IllegalStateException("Provider refunds differ from this operation. Keep pending for review.");
        }
    }

    private static void verify(DojoPaymentsClient.PaymentIntent intent, String paymentId,
                               String currency, long totalMinor) {
        if (!paymentId.equals(intent.id) || !currency.equalsIgnoreCase(intent.currency)
                || intent.totalMinor != totalMinor
                || intent.refundedMinor < 0 || intent.refundedMinor > totalMinor
                || (!"Captured".equalsIgnoreCase(intent.status)
                && !"Refunded".equalsIgnoreCase(intent.status))) {
            throw new IllegalStateException("Original Dojo payment differs from the refund record. "
                    + "No new refund can be confirmed.");
        }
    }

    interface Sleeper {
        void sleep(long delayMs) throws InterruptedException;
    }

    /**
     * Thrown only after the row has been saved as FAILED, so callers can tell a closed operation
     * from a pending one. It keeps the provider error as its cause and message.
     */
    public static final class FirstAttemptRejection extends Exception {
        private FirstAttemptRejection(DojoRequestException cause) { super(cause.getMessage(), cause); }
    }
}
