/* Stand-in for the SumUp SDK's payment request (the SDK is not served here). */
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public final class SumUpPayment {
    public enum Currency { GBP, USD, EUR }

    final BigDecimal total;
    final Currency currency;
    final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        if (builder.total == null || builder.currency == null) {
            throw new IllegalArgumentException("A SumUp payment needs a total and a currency");
        }
        total = builder.total;
        currency = builder.currency;
        foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private BigDecimal total;
        private Currency currency;
        private String foreignTransactionId;

        public Builder total(BigDecimal total) { this.total = total; return this; }

        public Builder currency(Currency currency) { this.currency = currency; return this; }

        /**
         * title, configureRetryPolicy, skipSuccessScreen and skipFailedScreen are accepted but
         * ignored here; the SDK keeps them for its payment page.
         */
        public Builder title(String title) { return this; }

        public Builder foreignTransactionId(String id) { foreignTransactionId = id; return this; }

        public Builder configureRetryPolicy(long pollingIntervalMillis, long maxWaitingTimeMillis, boolean disableBackButton) {
            return this;
        }

        public Builder skipSuccessScreen() { return this; }

        public Builder skipFailedScreen() { return this; }

        public SumUpPayment build() { return new SumUpPayment(this); }
    }
}
