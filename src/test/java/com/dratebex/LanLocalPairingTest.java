/*
 * Exercises key agreement and signing between paired tills. Each side derives the group key from
 * the other's public key and a group number, and a restored key pair signs beacon proofs that any
 * holder of the public key can verify. It also checks that only P-256 public keys decode and that
 * subnet comparison works on leading address bits.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Test;

public class LanLocalPairingTest {
    @Test public void twoTillsAgreeOnTheGroupKey() throws Exception {
        LanLocalPairing a = new LanLocalPairing(), b = new LanLocalPairing();
        // Each till combines its own private key with the other's public key, so both rings must
        // hold the same key bytes for the same group.
        LanSyncProtocol.KeyRing ringA = a.ring(b.publicKey(), 3), ringB = b.ring(a.publicKey(), 3);
        assertEquals(LanLocalPairing.KEY_ID, ringA.current.keyId);
        assertTrue(ringA.matches(LanLocalPairing.SITE, 3));
        assertArrayEquals(ringA.current.copyKey(), ringB.current.copyKey());
        // The group number enters the derivation: group 4 yields different key bytes than group 3,
        // and group 0 is refused with GeneralSecurityException.
        assertFalse(java.util.Arrays.equals(ringA.current.copyKey(), a.ring(b.publicKey(), 4).current.copyKey()));
        try {
            a.ring(b.publicKey(), 0);
            fail();
        } catch (GeneralSecurityException expected) { }
    }

    @Test public void savedPairRestoresAndSignsBeacons() throws Exception {
        LanLocalPairing saved = new LanLocalPairing();
        LanLocalPairing restored = new LanLocalPairing(saved.privateKey(), saved.publicKey());
        // The proof is newline-joined text beginning with a fixed header line, the site, the group
        // and the device id, so every field takes part in the signature.
        String proof = LanLocalPairing.beaconProof(LanLocalPairing.SITE, 3, "till-a", "m@shop.example",
                saved.publicKey(), 1_700_000_000_000L, "n1", "192.168.1.20", 47778, "i:b:g");
        assertTrue(proof.startsWith("MEGAL-APPROVED-LAN-1\nmegal-local-network-v2\n3\ntill-a\n"));
        String signature = restored.sign(proof);
        assertTrue(LanLocalPairing.verify(saved.publicKey(), proof, signature));
        // Verification returns false rather than throwing for altered text, a different public key
        // or a key that is not valid Base64.
        assertFalse(LanLocalPairing.verify(saved.publicKey(), proof + "x", signature));
        assertFalse(LanLocalPairing.verify(new LanLocalPairing().publicKey(), proof, signature));
        assertFalse(LanLocalPairing.verify("not base64!", proof, signature));
        // A private key paired with someone else's public key, and a private key that is not
        // Base64, both fail when the pair is restored.
        for (String[] bad : new String[][]{{saved.privateKey(), new LanLocalPairing().publicKey()},
                {"%%%", saved.publicKey()}}) {
            try {
                new LanLocalPairing(bad[0], bad[1]);
                fail();
            } catch (GeneralSecurityException expected) { }
        }
    }

    @Test public void onlyP256PublicKeysAreAccepted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        String p384 = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        // A valid P-384 key, null and an over-long 201-character string are all refused, so decode
        // checks the curve and not just the encoding.
        for (String key : new String[]{p384, null, "A".repeat(201)}) {
            try {
                LanLocalPairing.decode(key);
                fail();
            } catch (GeneralSecurityException expected) { }
        }
    }

    @Test public void subnetsCompareLeadingBits() {
        // The last octets are 10 = 00001010 and 200 = 11001000, which first differ at bit 25. The
        // third octets are 1 and 0, which differ at bit 24. Hence /24 matches a with b, /25 does
        // not, and a with c matches only at /23.
        byte[] a = {(byte) 192, (byte) 168, 1, 10}, b = {(byte) 192, (byte) 168, 1, (byte) 200},
                c = {(byte) 192, (byte) 168, 0, 10};
        assertTrue(LanLocalPairing.sameSubnet(a, b, 24));
        assertFalse(LanLocalPairing.sameSubnet(a, b, 25));
        assertFalse(LanLocalPairing.sameSubnet(a, c, 24));
        assertTrue(LanLocalPairing.sameSubnet(a, c, 23));
        // A zero prefix and addresses of different lengths (4 bytes against 16) are never treated
        // as the same subnet.
        assertFalse(LanLocalPairing.sameSubnet(a, b, 0));
        assertFalse(LanLocalPairing.sameSubnet(a, new byte[16], 8));
    }
}
