/* Stand-in for the SumUp SDK's login request (the SDK is not served here). */
package com.sumup.merchant.reader.api;

public final class SumUpLogin {
    final String affiliateKey;

    private SumUpLogin(String affiliateKey) { this.affiliateKey = affiliateKey; }

    public static Builder builder(String affiliateKey) { return new Builder(affiliateKey); }

    public static final class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) { this.affiliateKey = affiliateKey; }

        public SumUpLogin build() { return new SumUpLogin(affiliateKey); }
    }
}
