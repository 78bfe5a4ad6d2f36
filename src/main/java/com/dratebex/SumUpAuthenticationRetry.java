/*
 * Budget grants at most one authentication retry. The first non-blank reference is kept, and every
 * later reservation is refused.
 */
package com.dratebex;

/** Allows a single authentication retry per budget. */
public final class SumUpAuthenticationRetry {
    private SumUpAuthenticationRetry() { }

    public static final class Budget {
        private String previousReference = "";
        public synchronized boolean reserveAuthRetry(String previousReference) {
            // Blank references are rejected without using the budget.
            if (previousReference == null || previousReference.trim().isEmpty()
                    || !this.previousReference.isEmpty()) return false;
            this.previousReference = previousReference;
            return true;
        }
        public synchronized String previousReference() { return previousReference; }
    }
}
