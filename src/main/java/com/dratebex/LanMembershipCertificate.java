/*
 * Checks a membership certificate signed by the group authority and compares it with a manager's
 * details. verify takes a wrapper holding a Base64 payload and signature and checks the ECDSA
 * signature over the raw payload bytes with the given authority key. It then parses the JSON and
 * range-checks its fields. sameGroup matches location, group and a case-insensitive email.
 */
package com.dratebex;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class LanMembershipCertificate {
    static final String AUTHORITY_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhAUJij+7DOHeuzcPO18iXEktHDvXvDF0"
            + "9E3FfnSluIzedX1TDw+fZt7JTbr0oQv4b/NLjf31Wc95G3+rgwz2KA==";

    /**
     * Returns the payload only when every check passes, and null on any failure, including
     * exceptions; oversized fields are refused before decoding. The time window opens 300,000 ms
     * before issued_at_ms and closes at valid_until_ms. For example, now=1,000,000 with
     * issued_at_ms 1,200,000 passes, since 1,000,000 is at least 900,000.
     */
    static JSONObject verify(JSONObject wrapper, String authorityKey, long now) {
        if (wrapper == null) return null;
        try {
            String encoded = wrapper.getString("payload");
            String signature = wrapper.getString("signature");
            if (encoded.length() > 4096 || signature.length() > 200) return null;
            byte[] payloadBytes = Base64.getDecoder().decode(encoded);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(authorityKey))));
            verifier.update(payloadBytes);
            if (!verifier.verify(Base64.getDecoder().decode(signature))) return null;
            JSONObject payload = new JSONObject(new String(payloadBytes,
                    StandardCharsets.UTF_8));
            if (payload.optInt("version") != 1 || payload.optInt("location_id") <= 0 ||
                    payload.optInt("group") <= 0 || payload.optInt("group") > 9999 ||
                    payload.optString("device_id").isEmpty() ||
                    payload.optString("email").isEmpty() ||
                    payload.optString("public_key").isEmpty() ||
                    now < payload.optLong("issued_at_ms") - 300_000L ||
                    now > payload.optLong("valid_until_ms")) return null;
            // Throws, and so yields null, when the embedded public key is not a 256-bit EC key.
            LanLocalPairing.decode(payload.getString("public_key"));
            return payload;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean sameGroup(JSONObject certificate, JSONObject manager) {
        return certificate != null && manager != null &&
                certificate.optInt("location_id") == manager.optInt("location_id") &&
                certificate.optInt("group") == manager.optInt("group") &&
                certificate.optString("email").equalsIgnoreCase(manager.optString("email"));
    }
}
