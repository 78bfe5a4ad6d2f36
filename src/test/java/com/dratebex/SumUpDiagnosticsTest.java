/*
 * Drives SumUpDiagnostics through DojoTraceLog and reads back what reached the trace file,
 * checking which fields survive, how SDK messages are redacted and which calls write nothing.
 * Events are compared through their serialised strings, so the tests also fix the key order and
 * the absence of every key not listed.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SumUpDiagnosticsTest {
    private static final String REF = "MEGAL-7-1234567890123";

    /**
     * Installs the log, runs the calls, then parses each JSON line of sumup-trace/sumup-0.jsonl
     * and keeps its event object in write order, which the index-based assertions rely on.
     */
    private static List<JSONObject> written(Runnable calls) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DojoTraceLog.install(context);
        calls.run();
        // The flush comes before the read so that the file reflects every call made in calls.
        DojoTraceLog.flushForBackup();
        List<JSONObject> events = new ArrayList<>();
        for (String line : Files.readAllLines(new File(context.getNoBackupFilesDir(), "sumup-trace/sumup-0.jsonl").toPath(),
                StandardCharsets.UTF_8)) events.add(new JSONObject(line).getJSONObject("event"));
        return events;
    }

    @Test public void sdkCallbackIsTracedWithRedactedMessageAndCheckedCodes() throws Exception {
        // A result-2 callback whose message holds one token-like word, and only that word becomes
        // [redacted].
        Intent declined = new Intent().putExtra("smp-result-code", 2)
                .putExtra("smp-message", "Declined for SUP_SK_abc123 card").putExtra("smp-tx-code", "TABC12");
        // With result 8 the whole message is replaced, and the lower-case transaction code is
        // dropped rather than logged.
        Intent login = new Intent().putExtra("smp-result-code", 8).putExtra("smp-message", "Session of ann@x.io ended")
                .putExtra("smp-tx-code", "tabc12");
        List<JSONObject> events = written(() -> {
            SumUpDiagnostics.callback(REF, 2, declined);
            // The short reference "MEGAL-7" is left out, since the expected JSON has no
            // checkout_reference.
            SumUpDiagnostics.callback("MEGAL-7", 8, login);
            // A null intent still writes an event, but one without a message key.
            SumUpDiagnostics.callback(REF, 0, null);
        });
        assertEquals("{\"source\":\"SDK_CALLBACK\",\"checkout_reference\":\"" + REF + "\",\"activity_result_code\":2,"
                + "\"data_present\":true,\"sdk_result_code\":2,\"message\":\"Declined for [redacted] card\","
                + "\"message_redacted\":true,\"transaction_code\":\"TABC12\"}", events.get(0).toString());
        assertEquals("{\"source\":\"SDK_CALLBACK\",\"activity_result_code\":8,\"data_present\":true,\"sdk_result_code\":8,"
                + "\"message\":\"Authentication message redacted.\",\"message_redacted\":true}", events.get(1).toString());
        assertFalse(events.get(2).has("message"));
        // Three calls produce exactly three events.
        assertEquals(3, events.size());
    }

    @Test public void onlyListedSourcesDecisionsAndPhasesAreWritten() throws Exception {
        // simple_status holds a value that the lookup event omits, and only status and a reference
        // check appear.
        JSONObject payload = new JSONObject().put("status", "SUCCESSFUL").put("simple_status", "odd")
                .put("foreign_transaction_id", REF);
        List<JSONObject> events = written(() -> {
            // The decision text "token expired" is logged as UNKNOWN rather than copied into the
            // event.
            SumUpDiagnostics.authentication("LOGIN", "token expired", 1, 1);
            // These ten calls yield four events: the LOGIN authentication, the prepared attempt
            // and both lookups. The other sources, decisions and phases write nothing.
            SumUpDiagnostics.authentication("OTHER", "OK", 1, 1);
            SumUpDiagnostics.authentication(null, "OK", 1, 1);
            SumUpDiagnostics.authenticationRetry(REF, "bad decision");
            SumUpDiagnostics.authenticationRecovery(REF, "START", "OK", 1, 1);
            SumUpDiagnostics.callbackDecision(REF, "MAYBE");
            // The retry label makes explicit_retry true while automatic_auth_retry stays false.
            SumUpDiagnostics.prepared(REF, "retry-1");
            SumUpDiagnostics.lookupError(REF, 0);
            // A lookup with no payload and no result still records an UNRESOLVED decision.
            SumUpDiagnostics.lookup(REF, null, null);
            // foreign_transaction_id equals REF, which gives reference_matches true.
            SumUpDiagnostics.lookup(REF, payload, SumUpSdkRecovery.unresolved("x"));
        });
        assertEquals("{\"source\":\"SDK_AUTH_LOGIN\",\"decision\":\"UNKNOWN\",\"activity_result_code\":1,\"sdk_result_code\":1}",
                events.get(0).toString());
        assertEquals("{\"source\":\"TILL_ATTEMPT_SAVED\",\"checkout_reference\":\"" + REF + "\",\"explicit_retry\":true,"
                + "\"automatic_auth_retry\":false}", events.get(1).toString());
        assertEquals("{\"source\":\"MERCHANT_LOOKUP\",\"checkout_reference\":\"" + REF + "\",\"decision\":\"UNRESOLVED\"}",
                events.get(2).toString());
        assertEquals("{\"source\":\"MERCHANT_LOOKUP\",\"checkout_reference\":\"" + REF + "\",\"decision\":\"UNRESOLVED\","
                + "\"status\":\"SUCCESSFUL\",\"reference_matches\":true}", events.get(3).toString());
        assertEquals(4, events.size());
    }
}
