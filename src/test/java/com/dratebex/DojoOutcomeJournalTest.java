/*
 * Checks that observed payment-intent outcomes reach one append-only JSON-lines file under the
 * no-backup directory, whichever journal instance writes them. One write goes through the
 * application-wide journal and the next through a newly built DojoOutcomeJournal on the same
 * context. The file must then hold both rows in call order, so a new instance appends and does not
 * overwrite.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dratebex.model.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DojoOutcomeJournalTest {
    @Test public void applicationJournalKeepsObservedOutcomesAcrossANewInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Models.CardPaymentSettings settings = new Models.CardPaymentSettings();
        settings.dojoEnvironment = "PRODUCTION";
        JSONObject intent = new JSONObject().put("id", "pi_sandbox_abcdef12").put("status", "Created")
                .put("reference", "BILL-12").put("amount", new JSONObject().put("value", 1250).put("currencyCode", "GBP"));
        DojoObservedOutcome.observe(DrateBexApplication.paymentOutcomes(), "check-1", settings, "GET",
                "/payment-intents/pi_sandbox_abcdef12", null, "BILL-12", intent, 200);
        DojoObservedOutcome.observe(new DojoOutcomeJournal(context), "check-2", settings, "GET",
                "/payment-intents/pi_sandbox_abcdef12", null, "BILL-12", intent.put("status", "Canceled"), 200);
        List<String> rows = Files.readAllLines(new File(context.getNoBackupFilesDir(),
                "dojo-outcomes/outcomes.jsonl").toPath(), StandardCharsets.UTF_8);
        // Exactly two rows means the second instance kept the first row and added one after it.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("\"status\":\"Created\""));
        assertTrue(rows.get(1).contains("\"status\":\"Canceled\""));
    }
}
