/*
 * Turns a SumUp transaction lookup for a pending card payment into a recovery Result. evaluate
 * first checks the saved payment and merchant. It then requires the transaction to echo the same
 * reference, merchant, currency and POS payment type, then checks the amounts, and only then maps
 * status to PAID or UNPAID. Anything doubtful yields UNRESOLVED, so the payment stays pending.
 * Result.matches lets a caller confirm that a PAID or UNPAID result still fits the payment it acts
 * on.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class SumUpSdkRecovery {
    public enum Outcome { PAID, UNPAID, NOT_FOUND, CONFIRM_MERCHANT, UNRESOLVED }

    /**
     * Copies the payment's bill id, reference and currency when built, so matches can later detect
     * that the pending payment changed; a null payment leaves 0 and empty strings.
     */
    public static final class Result {
        public final Outcome outcome;
        public final String message;
        public final String merchant, reference, currency, transactionId, transactionCode;
        public final long amountMinor, tipMinor;
        private final int billId;

        private Result(Outcome outcome, String message, Models.PendingCardPayment payment,
                       String merchant, long amountMinor, long tipMinor, String transactionId,
                       String transactionCode) {
            this.outcome = outcome;
            this.message = message;
            this.merchant = merchant;
            this.billId = payment == null ? 0 : payment.billId;
            this.reference = payment == null ? "" : payment.foreignTransactionId;
            this.currency = payment == null ? "" : payment.currency;
            this.amountMinor = amountMinor;
            this.tipMinor = tipMinor;
            this.transactionId = transactionId;
            this.transactionCode = transactionCode;
        }

        /**
         * Only PAID and UNPAID can match; the payment must still be active and unchanged in bill,
         * reference, currency and amount, and must have either no saved merchant or the same one.
         */
        public boolean matches(Models.PendingCardPayment payment) {
            return (outcome == Outcome.PAID || outcome == Outcome.UNPAID) &&
                    payment != null && payment.active && "SUMUP_SDK".equals(payment.provider) &&
                    billId == payment.billId && reference.equals(payment.foreignTransactionId) &&
                    currency.equals(payment.currency) &&
                    amountMinor == minor(payment.amount) &&
                    (payment.sumUpMerchantCode.isEmpty() || merchant.equals(payment.sumUpMerchantCode));
        }
    }

    private SumUpSdkRecovery() {}

    static Result unresolved(String message) {
        return new Result(Outcome.UNRESOLVED, message, null, "", 0L, 0L, "", "");
    }

    /**
     * Applies the same checks as evaluate, but through value, so null reference or merchant fields
     * fail as unresolved instead of throwing.
     */
    static Result notFound(Models.PendingCardPayment payment, String merchant) {
        if (payment == null || !payment.active || !"SUMUP_SDK".equals(payment.provider) ||
                payment.billId <= 0 || minor(payment.amount) <= 0 ||
                !CurrencyProfile.isSupported(payment.currency) ||
                value(payment.foreignTransactionId).isEmpty() || value(merchant).isEmpty() ||
                (!value(payment.sumUpMerchantCode).isEmpty() &&
                        !merchant.equals(payment.sumUpMerchantCode))) {
            return unresolved("The original SumUp account or payment reference could not be verified.");
        }
        return new Result(Outcome.NOT_FOUND,
                "SumUp found no transaction for this till reference.", payment, merchant,
                minor(payment.amount), 0L, "", "");
    }

    static Result confirmMerchant(Models.PendingCardPayment payment, String merchant) {
        return new Result(Outcome.CONFIRM_MERCHANT,
                "This older payment has no saved SumUp account. Was it taken using account " +
                        merchant + "?", payment, merchant, minor(payment.amount), 0L, "", "");
    }

    static Result evaluate(Models.PendingCardPayment payment, String merchant,
                           JSONObject transaction) {
        if (payment == null || !payment.active || !"SUMUP_SDK".equals(payment.provider) ||
                payment.billId <= 0 || minor(payment.amount) <= 0 ||
                !CurrencyProfile.isSupported(payment.currency) ||
                payment.foreignTransactionId == null || payment.foreignTransactionId.isEmpty() ||
                merchant == null || merchant.isEmpty() ||
                (!payment.sumUpMerchantCode.isEmpty() && !merchant.equals(payment.sumUpMerchantCode))) {
            return unresolved("The saved SumUp payment or merchant is incomplete or has changed. The payment is still pending.");
        }
        // A missing type is tolerated, but a present one must be PAYMENT; opt returns the raw JSON
        // value, so a number where a string is expected never matches.
        if (transaction == null ||
                !payment.foreignTransactionId.equals(transaction.opt("foreign_transaction_id")) ||
                !merchant.equals(transaction.opt("merchant_code")) ||
                !payment.currency.equals(transaction.opt("currency")) ||
                !"POS".equals(transaction.opt("payment_type")) ||
                (transaction.has("type") && !"PAYMENT".equals(transaction.opt("type")))) {
            return unresolved("SumUp did not confirm the original reference, merchant, currency and card payment type. The payment is still pending.");
        }

        // All amounts become minor units; a missing or invalid amount becomes -1, which fails the
        // checks below.
        long bill = minor(payment.amount);
        long total = minor(transaction.opt("amount"));
        long tip = transaction.has("tip_amount") ? minor(transaction.opt("tip_amount")) : 0L;
        long refunded = transaction.has("refunded_amount") ? minor(transaction.opt("refunded_amount")) : 0L;
        String id = value(transaction.opt("id"));
        String code = value(transaction.opt("transaction_code"));
        // The total must equal the bill plus the tip exactly, with nothing refunded. Example: a
        // bill of 12.50 gives 1250 and an amount of 14.00 gives 1400, so tip_amount must be 1.50
        // (150); a tip of 1.00 leaves the result unresolved.
        boolean amountsFinal = !id.isEmpty() && !code.isEmpty() && total >= bill && tip >= 0 &&
                total - bill == tip && refunded == 0;
        if (!amountsFinal) {
            return unresolved("SumUp's transaction details do not confirm the saved bill amount and payment references. The payment is still pending.");
        }
        String status = value(transaction.opt("status"));
        String simpleStatus = value(transaction.opt("simple_status"));
        Outcome outcome;
        // A missing simple_status defers to status, and PAID_OUT also counts as paid; FAILED or
        // CANCELLED counts as unpaid only with a matching simple_status and no tip.
        if ("SUCCESSFUL".equals(status) &&
                (!transaction.has("simple_status") || "SUCCESSFUL".equals(simpleStatus) ||
                        "PAID_OUT".equals(simpleStatus))) {
            outcome = Outcome.PAID;
        } else if (("FAILED".equals(status) || "CANCELLED".equals(status)) &&
                (!transaction.has("simple_status") || status.equals(simpleStatus)) && tip == 0) {
            outcome = Outcome.UNPAID;
        } else {
            return unresolved("SumUp has not confirmed a final payment result for this bill. The payment is still pending.");
        }
        // The result stores the bill amount rather than SumUp's total, which is what matches
        // compares against the payment.
        Result result = new Result(outcome, "SumUp transaction lookup confirmed " + status + ".",
                payment, merchant, bill, tip, id, code);
        return result;
    }

    private static String value(Object value) {
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * Converts to minor units exactly: 12.5 becomes 1250, while 12.345, non-numeric text or any
     * other type returns -1.
     */
    private static long minor(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) return -1L;
        try {
            return new BigDecimal(value.toString()).movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return -1L;
        }
    }
}
