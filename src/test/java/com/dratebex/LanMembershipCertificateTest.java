/*
 * Checks membership certificates. A JSON payload is signed with ECDSA over its UTF-8 bytes and
 * wrapped as Base64 payload and signature fields. verify either returns the payload object or
 * null. A P-256 authority pair is generated once per class so every test signs with the same key,
 * and sameGroup then compares a verified certificate against a manager's location, group and
 * email.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanMembershipCertificateTest {
    /**
     * Generated in a static block because key generation throws checked exceptions. A failure is
     * rethrown as ExceptionInInitializerError, so the class fails to load instead of leaving the
     * key null.
     */
    private static final KeyPair AUTHORITY;
    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            AUTHORITY = generator.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    private static final String AUTHORITY_KEY = Base64.getEncoder().encodeToString(AUTHORITY.getPublic().getEncoded());

    private static JSONObject payload() throws Exception {
        // Issued at 1,200,000 ms and valid until 5,000,000 ms. The tests probe times on both sides
        // of this window.
        return new JSONObject().put("version", 1).put("location_id", 41).put("group", 3).put("device_id", "till-a")
                .put("email", "Manager@Shop.example").put("public_key", new LanLocalPairing().publicKey())
                .put("issued_at_ms", 1_200_000L).put("valid_until_ms", 5_000_000L);
    }

    private static JSONObject signed(JSONObject payload) throws Exception {
        // The signature covers these exact bytes, and the wrapper carries the same bytes in
        // Base64. Any re-encoding of the payload therefore breaks verification.
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(AUTHORITY.getPrivate());
        signer.update(bytes);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    @Test public void signedCertificateAdmitsTheManagersGroup() throws Exception {
        // The check time of 1,000,000 ms is 200,000 ms before issued_at_ms and is still accepted.
        // At 899,999 ms, 300,001 ms early, it is refused, so the early allowance lies within that
        // span.
        JSONObject certificate = LanMembershipCertificate.verify(signed(payload()), AUTHORITY_KEY, 1_000_000L);
        assertEquals("till-a", certificate.getString("device_id"));
        JSONObject manager = new JSONObject().put("location_id", 41).put("group", 3).put("email", "manager@shop.example");
        // The certificate's email differs only in letter case from the manager's, and they still
        // match. put() changes manager in place, so the next line compares group 4.
        assertTrue(LanMembershipCertificate.sameGroup(certificate, manager));
        assertFalse(LanMembershipCertificate.sameGroup(certificate, manager.put("group", 4)));
        assertFalse(LanMembershipCertificate.sameGroup(null, manager));
    }

    @Test public void unsignedForeignOrOutOfWindowCertificatesAreRefused() throws Exception {
        JSONObject wrapper = signed(payload());
        // The built-in authority key did not sign this certificate, so verify returns null.
        assertNull(LanMembershipCertificate.verify(wrapper, LanMembershipCertificate.AUTHORITY_KEY, 1_000_000L));
        assertNull(LanMembershipCertificate.verify(wrapper, AUTHORITY_KEY, 899_999L));
        // One millisecond past valid_until_ms is refused.
        assertNull(LanMembershipCertificate.verify(wrapper, AUTHORITY_KEY, 5_000_001L));
        // The payload is swapped for one with group 4 while the old signature is kept, so the
        // signature no longer covers the bytes.
        assertNull(LanMembershipCertificate.verify(new JSONObject(wrapper.toString()).put("payload",
                Base64.getEncoder().encodeToString(payload().put("group", 4).toString().getBytes(StandardCharsets.UTF_8))),
                AUTHORITY_KEY, 1_000_000L));
        // Properly signed payloads are still refused when the group is out of range (10,000) or
        // the public key is not a decodable P-256 key.
        assertNull(LanMembershipCertificate.verify(signed(payload().put("group", 10_000)), AUTHORITY_KEY, 1_000_000L));
        assertNull(LanMembershipCertificate.verify(signed(payload().put("public_key", "AAAA")), AUTHORITY_KEY, 1_000_000L));
        assertNull(LanMembershipCertificate.verify(new JSONObject().put("payload", "e30="), AUTHORITY_KEY, 1_000_000L));
        assertNull(LanMembershipCertificate.verify(null, AUTHORITY_KEY, 1_000_000L));
    }
}
