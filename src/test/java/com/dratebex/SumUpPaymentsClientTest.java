/*
 * Runs SumUpPaymentsClient against the server named in the class comment. It registers a reader,
 * starts a reader checkout, reads the transaction back in two ways and tries a refund. An unpaid
 * checkout must read as still pending by client transaction id and as a finished failure by
 * foreign id, and its refund must be refused.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.junit.Test;

/** Needs the stand-in servers (stubs/host-setup.sh start): api.sumup.com is the SumUp stand-in, which is never paid. */
public class SumUpPaymentsClientTest {
    @Test public void readerCheckoutReadsBackUnpaidAndItsRefundIsRefused() throws Exception {
        SumUpPaymentsClient client = new SumUpPaymentsClient();
        Models.CardPaymentSettings settings = new Models.CardPaymentSettings();
        settings.sumUpApiKey = "sup_sk_standin"; settings.sumUpMerchantCode = "MC123"; settings.sumUpAffiliateKey = "affiliate-key";
        // The reader id returned by createReader goes into settings before the checkout is
        // created.
        settings.sumUpReaderId = client.createReader(settings, "ABCD2345", "Counter").id;
        // nanoTime makes the reference unique to each run, so a lookup by foreign id cannot find
        // an earlier run's transaction.
        String reference = "MEGAL-7-" + System.nanoTime();
        SumUpPaymentsClient.ReaderCheckout checkout = client.createReaderCheckout(settings, 12.5, reference, "Table 4");
        SumUpPaymentsClient.TransactionStatus sent = client.getTransactionByClientTransactionId(settings, checkout.clientTransactionId);
        assertEquals(reference, sent.foreignTransactionId);
        assertEquals(12.5, sent.amount, 0.001);
        // Read by client transaction id, the checkout is neither successful nor a finished
        // failure.
        assertFalse(sent.isSuccessful() || sent.isFinishedFailure());
        // Read by foreign id, the same unpaid checkout counts as a finished failure.
        assertTrue(client.getTransactionByForeignTransactionId(settings, reference).isFinishedFailure());
        SumUpPaymentsClient.SumUpException refused = assertThrows(SumUpPaymentsClient.SumUpException.class,
                () -> client.refundTransaction(settings, sent, 12.5));
        // The refusal arrives as a SumUpException that carries HTTP status 409.
        assertEquals(409, refused.httpStatus);
    }
}
