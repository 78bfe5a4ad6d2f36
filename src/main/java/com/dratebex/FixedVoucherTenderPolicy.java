/*
 * Turns a fixed 10 or 20 voucher button into a Plan of how much of an open bill the voucher pays.
 * plan checks the bill, converts its total to pence and builds the Plan. requireUnchangedBalance
 * is then called with the pence expected at confirmation, to catch a total that changed in
 * between.
 */
package com.dratebex;

/** Pure mapping from fixed manual-till voucher buttons to exact cash-equivalent tender. */
public final class FixedVoucherTenderPolicy {
    private FixedVoucherTenderPolicy() {}

    public static final class Plan {
        public final long faceValuePence;
        public final long outstandingPence;
        public final long appliedPence;
        public final long forfeitedPence;
        public final long remainingPence;
        private Plan(long face, long outstanding) {
            faceValuePence = face; outstandingPence = outstanding;
            // A voucher never pays more than is owed. Face 2000 on 1250 outstanding applies 1250,
            // forfeits 750 and leaves 0; face 1000 on 2500 applies 1000 and leaves 1500.
            appliedPence = Math.min(face, outstanding);
            forfeitedPence = face - appliedPence;
            remainingPence = outstanding - appliedPence;
        }
    }

    public static long faceValuePence(String paymentMethod) {
        if ("LEGACY_VOUCHER_10".equals(paymentMethod)) return 1_000;
        if ("LEGACY_VOUCHER_20".equals(paymentMethod)) return 2_000;
        throw new IllegalArgumentException("Choose a fixed 10 or 20 voucher button.");
    }

    public static Plan plan(String paymentMethod, String billStatus, boolean hasItems, double totalPounds) {
        long face = faceValuePence(paymentMethod);
        // Non-finite, non-positive and extremely large totals are rejected before rounding to
        // pence.
        if (!"OPEN".equals(billStatus) || !hasItems || !Double.isFinite(totalPounds)
                || totalPounds <= 0 || totalPounds >= 9.2233720368547758E16d) {
            throw new IllegalStateException("Open an unpaid bill with items first.");
        }
        long outstanding = Math.round(totalPounds * 100d);
        // A tiny positive total that rounds to 0 pence is rejected here.
        if (outstanding <= 0) throw new IllegalStateException("This bill has no amount outstanding.");
        return new Plan(face, outstanding);
    }

    /** Rejects the plan if the bill total changed before the operator confirmed the voucher tender. */
    public static void requireUnchangedBalance(Plan plan, long expectedOutstandingPence) {
        if (plan.outstandingPence != expectedOutstandingPence) {
            throw new IllegalStateException("The bill balance changed. Confirm the voucher again.");
        }
    }
}
