/*
 * Runs one whole sale through DojoPaymentsClient over HTTP. It takes the first listed terminal,
 * creates a 1250 minor-unit intent and starts a terminal session, then polls that session until it
 * stops pending. The session must end Declined, and the intent is read back uncaptured, then
 * cancelled. The calls must come in this order, because each needs the id returned by the one
 * before it.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dratebex.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-in servers (stubs/host-setup.sh start): api.dojo.tech is the Dojo stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DojoPaymentsClientTest {
    @Test public void saleOnTheTerminalEndsUnpaidAndTheIntentCanBeCancelled() throws Exception {
        DojoPaymentsClient client = new DojoPaymentsClient("check-1");
        Models.CardPaymentSettings settings = new Models.CardPaymentSettings();
        settings.dojoApiKey = "sk_sandbox_standin";
        settings.dojoTerminalId = client.getTerminals(settings).getJSONObject(0).getString("id");
        // The nanoTime suffix makes each run's bill reference distinct.
        DojoPaymentsClient.PaymentIntent intent = client.createPaymentIntent(settings, 1250, "BILL-42-" + System.nanoTime(), "Table 4");
        assertEquals("Created", intent.status);
        DojoPaymentsClient.TerminalSession session = client.createTerminalSession(settings, intent.id);
        // Polls at most ten times with no delay between reads. A session still pending after that
        // fails the Declined assertion, so the test cannot hang.
        for (int i = 0; i < 10 && session.pending(); i++) session = client.getTerminalSession(settings, session.id);
        assertEquals("Declined", session.status);
        DojoPaymentsClient.PaymentIntent read = client.getPaymentIntent(settings, intent.id);
        assertFalse(read.captured());
        // The intent read back lists the session created above as its first session, which links
        // the two records.
        assertEquals(session.id, read.sessions.get(0).id);
        client.cancelPaymentIntent(settings, intent.id);
        assertEquals("Canceled", client.getPaymentIntent(settings, intent.id).status);
    }
}
