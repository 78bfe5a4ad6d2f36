/* Stand-in for the SumUp SDK's signed-in merchant (the SDK is not served here). */
package com.sumup.merchant.reader.models;

public final class Merchant {
    private final String merchantCode;

    public Merchant(String merchantCode) { this.merchantCode = merchantCode; }

    public String getMerchantCode() { return merchantCode; }
}
