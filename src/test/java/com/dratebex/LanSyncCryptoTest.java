/*
 * Covers the cryptography behind LAN sync. An HKDF step turns the group key into separate
 * transport and presence keys, and an AEAD seals each exchange under authenticated data that names
 * the route. Presence beacons carry an HMAC over a fixed text layout. Malformed keys, contexts and
 * routes are refused with GeneralSecurityException.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class LanSyncCryptoTest {
    /**
     * A fixed 32-byte key whose bytes are i*7+1, so results can be repeated and the key is never
     * all zeros.
     */
    private static final byte[] GROUP_KEY = new byte[32];
    static { for (int i = 0; i < 32; i++) GROUP_KEY[i] = (byte) (i * 7 + 1); }
    private static final String SITE = "megal-local-network-v2";

    private static byte[] aad(String method, String path, String sender, long timestamp) throws Exception {
        // Only the method, path, sender and timestamp vary between calls. Any difference in these
        // between sealing and opening must fail authentication.
        return LanSyncCrypto.buildAad(method, path, SITE, 3, sender, "till-b", "k1", "req-9", "nonce-1",
                "body-hash", timestamp, "session-1");
    }

    private static byte[] hex(String value) {
        // The leading "01" stops BigInteger from dropping leading zero bytes, and that byte is
        // then cut off. For example, "000102" becomes 0x01000102, giving [1,0,1,2] and then
        // [0,1,2]. Because the first byte is 1, no sign byte is ever added.
        byte[] raw = new BigInteger("01" + value, 16).toByteArray();
        return Arrays.copyOfRange(raw, 1, raw.length);
    }

    @Test public void exchangeIsSealedAndOpenedOnlyWithTheSameRoute() throws Exception {
        byte[] key = LanSyncCrypto.deriveTransportKey(GROUP_KEY, SITE, 3, "k1");
        byte[] nonce = new byte[12];
        // A 12-byte nonce with a non-zero last byte; other nonce lengths are refused, as the
        // 16-byte case below shows.
        nonce[11] = 5;
        byte[] body = "{\"events\":[{\"shift_id\":\"s-1\"}]}".getBytes(StandardCharsets.UTF_8);
        LanSyncCrypto.Sealed sealed = LanSyncCrypto.encrypt(key, nonce, aad("POST",
                LanSyncProtocol.EXCHANGE_PATH, "till-a", 1_700_000_000_000L), body);
        // The ciphertext is the same length as the plaintext, and a separate 16-byte tag carries
        // the authentication.
        assertEquals(body.length, sealed.ciphertext.length);
        assertEquals(16, sealed.tag.length);
        assertArrayEquals(body, LanSyncCrypto.decrypt(key, sealed.nonce, aad("POST", LanSyncProtocol.EXCHANGE_PATH,
                "till-a", 1_700_000_000_000L), sealed.ciphertext, sealed.tag));
        try {
            // Only the method string differs from the sealing data. That alone is enough to raise
            // AEADBadTagException, so the method is bound into the seal.
            LanSyncCrypto.decrypt(key, sealed.nonce, aad("RESPONSE", LanSyncProtocol.EXCHANGE_PATH, "till-a",
                    1_700_000_000_000L), sealed.ciphertext, sealed.tag);
            fail();
        } catch (AEADBadTagException expected) { }
        try {
            // A key derived for group 4 cannot open a message sealed under group 3.
            LanSyncCrypto.decrypt(LanSyncCrypto.deriveTransportKey(GROUP_KEY, SITE, 4, "k1"), sealed.nonce,
                    aad("POST", LanSyncProtocol.EXCHANGE_PATH, "till-a", 1_700_000_000_000L), sealed.ciphertext, sealed.tag);
            fail();
        } catch (AEADBadTagException expected) { }
    }

    @Test public void hkdfMatchesRfc5869AndKeysAreSeparated() throws Exception {
        byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        // A fixed known-answer vector: a 22-byte input of 0x0b, a 13-byte salt and a 10-byte info
        // give 42 output bytes. This pins the HKDF output exactly, including output lengths that
        // are not whole digest blocks.
        assertArrayEquals(hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"),
                LanSyncCrypto.hkdfSha256(ikm, hex("000102030405060708090a0b0c"), hex("f0f1f2f3f4f5f6f7f8f9"), 42));
        byte[] transport = LanSyncCrypto.deriveTransportKey(GROUP_KEY, SITE, 3, "k1");
        byte[] presence = LanSyncCrypto.derivePresenceKey(GROUP_KEY, SITE, 3, "k1");
        // Transport and presence keys from the same inputs differ, and the key id changes the
        // result. Passing a cloned group key gives the same bytes, so derivation depends only on
        // content.
        assertFalse(Arrays.equals(transport, presence));
        assertFalse(Arrays.equals(transport, LanSyncCrypto.deriveTransportKey(GROUP_KEY, SITE, 3, "k2")));
        assertArrayEquals(transport, LanSyncCrypto.deriveTransportKey(GROUP_KEY.clone(), SITE, 3, "k1"));
    }

    @Test public void presenceBeaconIsMacedOverItsFields() throws Exception {
        byte[] key = LanSyncCrypto.derivePresenceKey(GROUP_KEY, SITE, 3, "k1");
        byte[] data = LanSyncCrypto.buildPresenceAuthenticatedData(SITE, 3, "till-a", "pub", "192.168.1.20",
                "n1", LanSyncProtocol.SYNC_PORT, "session-1", 1_700_000_000_000L);
        // The authenticated data is newline-joined text: a version tag, site, group, device,
        // public key, host, nonce, port, session and timestamp in that order. Reordering these
        // fields would break beacons between tills.
        assertEquals(String.join("\n", "MEGAL-PRESENCE/1", SITE, "3", "till-a", "pub", "192.168.1.20", "n1",
                "47778", "session-1", "1700000000000"), new String(data, StandardCharsets.UTF_8));
        byte[] mac = LanSyncCrypto.hmacSha256(key, data);
        assertTrue(LanSyncCrypto.constantTimeEquals(mac, LanSyncCrypto.hmacSha256(key, data.clone())));
        // Flipping one bit in the last byte (the timestamp's final digit) must change the MAC. A
        // null MAC compares unequal instead of throwing.
        data[data.length - 1] ^= 1;
        assertFalse(LanSyncCrypto.constantTimeEquals(mac, LanSyncCrypto.hmacSha256(key, data)));
        assertFalse(LanSyncCrypto.constantTimeEquals(mac, null));
    }

    @Test public void malformedContextsAndRoutesAreRefused() {
        // Each case wraps its call with call(), which turns any exception into
        // IllegalStateException. The loop then requires that the cause is a
        // GeneralSecurityException, so a refusal by any other exception type also fails the test.
        Runnable[] attempts = {
                () -> call(() -> LanSyncCrypto.deriveTransportKey(new byte[31], SITE, 3, "k1")),
                () -> call(() -> LanSyncCrypto.derivePresenceKey(GROUP_KEY, SITE, 10_000, "k1")),
                () -> call(() -> LanSyncCrypto.deriveTransportKey(GROUP_KEY, "", 3, "k1")),
                () -> call(() -> aad("GET", LanSyncProtocol.EXCHANGE_PATH, "till-a", 1)),
                () -> call(() -> aad("POST", "/x\n", "till-a", 1)),
                () -> call(() -> aad("POST", LanSyncProtocol.EXCHANGE_PATH, "till-a\nPOST", 1)),
                () -> call(() -> aad("POST", LanSyncProtocol.EXCHANGE_PATH, "till-a", 0)),
                () -> call(() -> LanSyncCrypto.buildPresenceAuthenticatedData(SITE, 3, "a", "p", "h", "n", 8080, "s", 1)),
                () -> call(() -> LanSyncCrypto.encrypt(GROUP_KEY, new byte[16], new byte[0], new byte[1])),
                () -> call(() -> LanSyncCrypto.decrypt(GROUP_KEY, new byte[12], new byte[0], new byte[1], new byte[15]))};
        // fail() runs inside the try, but AssertionError is not an IllegalStateException, so an
        // accepted attempt escapes and reports its index.
        for (int i = 0; i < attempts.length; i++) {
            try {
                attempts[i].run();
                fail("accepted attempt " + i);
            } catch (IllegalStateException e) {
                assertTrue(e.getCause() instanceof GeneralSecurityException);
            }
        }
    }

    private interface Call { Object run() throws Exception; }

    private static void call(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
