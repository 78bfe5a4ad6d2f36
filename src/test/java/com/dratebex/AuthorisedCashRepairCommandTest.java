/*
 * Tests that AuthorisedCashRepairCommand.accepts checks a JSON repair command against this till's
 * machine hash, the session and a minimum number, and checks that each field the action needs is
 * well formed. The helper builds one command that holds the fields of inspect, apply and
 * cancel_pending together, so the tests can spoil one field at a time.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AuthorisedCashRepairCommandTest {
    /**
     * 64 lower-case hex characters, the shape required of token and the expected hashes.
     * Upper-case copies are refused below.
     */
    private static final String HASH = "ab".repeat(32);

    private static JSONObject command(String action) throws Exception {
        return new JSONObject().put("action", action).put("target_machine_hash", "m1").put("token", HASH)
                .put("customer_id", 5).put("license_id", 6).put("sale_id", 10).put("sale_no", 11).put("bill_id", 12)
                .put("amount_pence", 1250).put("currency", "GBP").put("expected_sale_datetime", "2026-12-16 09:05:00")
                .put("expected_bill_closed_at", "2026-12-16 09:06:00").put("cash_confirmed", true)
                .put("expected_state_sha256", HASH).put("pending_bill_id", 12).put("expected_pending_sha256", HASH)
                .put("cancellation_confirmed", true);
    }

    private static boolean accepts(JSONObject command) {
        // Passes the target hash twice, the session twice and 136. The tests below vary each pair
        // and the number, and 135 is refused.
        return AuthorisedCashRepairCommand.accepts(command, "m1", "m1", "s1", "s1", 136);
    }

    @Test public void wellFormedCommandForThisTillAndSessionIsAccepted() throws Exception {
        assertTrue(accepts(command("inspect")));
        assertTrue(accepts(command("apply")));
        // cancel_pending is accepted with only its own fields, without any sale, amount or
        // cash-confirmation fields.
        assertTrue(accepts(new JSONObject().put("action", "cancel_pending").put("target_machine_hash", "m1")
                .put("token", HASH).put("customer_id", 5).put("license_id", 6).put("pending_bill_id", 12)
                .put("expected_pending_sha256", HASH).put("cancellation_confirmed", true)));
    }

    @Test public void otherTillSessionOrOldVersionIsRefused() throws Exception {
        JSONObject ok = command("inspect");
        assertFalse(AuthorisedCashRepairCommand.accepts(ok, "m1", "m1", "s1", "s1", 135));
        assertFalse(AuthorisedCashRepairCommand.accepts(null, "m1", "m1", "s1", "s1", 136));
        assertFalse(AuthorisedCashRepairCommand.accepts(ok, "m1", "m2", "s1", "s1", 136));
        // Empty hashes are refused even when they equal each other, and so are null sessions.
        assertFalse(AuthorisedCashRepairCommand.accepts(ok, "", "", "s1", "s1", 136));
        assertFalse(AuthorisedCashRepairCommand.accepts(ok, "m1", "m1", "s1", "s2", 136));
        assertFalse(AuthorisedCashRepairCommand.accepts(ok, "m1", "m1", null, null, 136));
        // The hash inside the command must also match the till's own hash.
        assertFalse(AuthorisedCashRepairCommand.accepts(command("inspect").put("target_machine_hash", "m2"),
                "m1", "m1", "s1", "s1", 136));
    }

    @Test public void missingOrMalformedFieldsAreRefused() throws Exception {
        // Each pair replaces one field of an apply command: an upper-case token, zero or negative
        // ids or amount, an unknown action, a lower-case currency, an ISO "T" timestamp, or an
        // empty close time.
        String[][] bad = {{"token", "AB".repeat(32)}, {"customer_id", "0"}, {"license_id", "-1"}, {"action", "delete"},
                {"sale_id", "0"}, {"sale_no", "0"}, {"bill_id", "0"}, {"amount_pence", "0"}, {"currency", "gbp"},
                {"expected_sale_datetime", "2026-12-16T09:05:00"}, {"expected_bill_closed_at", ""}};
        for (String[] field : bad) assertFalse(field[0], accepts(command("apply").put(field[0], field[1])));
        // Confirmations must be JSON booleans, so the string "true" fails, and a two-character
        // state hash fails.
        assertFalse(accepts(command("apply").put("cash_confirmed", "true")));
        assertFalse(accepts(command("apply").put("expected_state_sha256", "ab")));
        // inspect still passes with cash_confirmed false.
        assertTrue(accepts(command("inspect").put("cash_confirmed", false)));
        // cancel_pending needs a boolean confirmation, a positive pending bill id and a lower-case
        // pending hash.
        assertFalse(accepts(command("cancel_pending").put("cancellation_confirmed", "true")));
        assertFalse(accepts(command("cancel_pending").put("pending_bill_id", 0)));
        assertFalse(accepts(command("cancel_pending").put("expected_pending_sha256", HASH.toUpperCase())));
    }
}
