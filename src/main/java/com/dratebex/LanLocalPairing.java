/*
 * Holds one P-256 key pair for a device on the local network and uses it to sign, verify and agree
 * on a group key with a peer. A pair is either generated fresh or restored from saved Base64 and
 * checked by a sign-then-verify round trip. ring turns the ECDH secret into a 32-byte key tied to
 * site, group and key id for the sync key ring. beaconProof and sameSubnet are static helpers for
 * discovery.
 */
package com.dratebex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;

public final class LanLocalPairing {
    public static final String SITE = "megal-local-network-v2";
    public static final String CAPABILITY = "local_network_group_v2";
    public static final String KEY_ID = "local-ecdh-v2";
    private final KeyPair keys;

    public LanLocalPairing() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        keys = g.generateKeyPair();
    }

    /**
     * Restores a PKCS#8 private key and an X.509 public key. Malformed Base64 becomes a
     * GeneralSecurityException. Signing "key-check" and verifying it with the public key rejects a
     * pair whose halves do not belong together.
     */
    public LanLocalPairing(String privateBase64, String publicBase64) throws GeneralSecurityException {
        try {
            PublicKey pub = decode(publicBase64);
            keys = new KeyPair(pub, KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateBase64))));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid saved LAN key", e);
        }
        if (!verify(publicBase64, "key-check", sign("key-check")))
            throw new GeneralSecurityException("Key mismatch");
    }

    public String privateKey() {
        return Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public String sign(String value) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Any bad key, bad Base64 or bad signature gives false rather than an exception, so callers
     * only deal with a boolean.
     */
    public static boolean verify(String publicBase64, String value, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(decode(publicBase64));
            s.update(value.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) { return false; }
    }

    /**
     * Accepts only X.509 EC keys of at most 200 Base64 characters whose field is 256 bits, so keys
     * on other curve sizes are refused before use.
     */
    public static PublicKey decode(String publicBase64) throws GeneralSecurityException {
        if (publicBase64 == null || publicBase64.length() > 200)
            throw new GeneralSecurityException("Invalid LAN public key");
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicBase64)));
            if (!(key instanceof ECPublicKey) || ((ECPublicKey) key)
                    .getParams().getCurve().getField().getFieldSize() != 256)
                throw new GeneralSecurityException("Unsupported LAN curve");
            return key;
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid LAN public key", e);
        }
    }

    /**
     * Joins the fields with newlines behind a fixed tag to form the exact text that is signed and
     * verified; both sides must pass identical values in this order.
     */
    public static String beaconProof(String site, int group, String publicId,
            String email, String publicKey, long timestamp, String nonce,
            String address, int syncPort, String sessionId) {
        return String.join("\n", "MEGAL-APPROVED-LAN-1", site, Integer.toString(group), publicId, email,
                publicKey, Long.toString(timestamp), nonce, address, Integer.toString(syncPort), sessionId);
    }

    /**
     * The key is SHA-256 of "site:group:keyId" followed by the raw ECDH secret, so the same two
     * devices get a different key for each group. The secret and the digest are both zeroed once
     * the KeyRing is built.
     */
    public LanSyncProtocol.KeyRing ring(String peerPublicBase64, int group) throws GeneralSecurityException {
        if (group < 1 || group > 9999) throw new GeneralSecurityException("Invalid till group");
        KeyAgreement a = KeyAgreement.getInstance("ECDH");
        a.init(keys.getPrivate());
        a.doPhase(decode(peerPublicBase64), true);
        byte[] shared = a.generateSecret();
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update((SITE + ":" + group + ":" + KEY_ID)
                    .getBytes(StandardCharsets.UTF_8));
            d.update(shared);
            byte[] bytes = d.digest();
            try {
                return new LanSyncProtocol.KeyRing(SITE, group,
                        new LanSyncProtocol.KeyMaterial(KEY_ID, bytes), null);
            } finally { Arrays.fill(bytes, (byte) 0); }
        } finally { Arrays.fill(shared, (byte) 0); }
    }

    public static boolean sameSubnet(byte[] a, byte[] b, int prefix) {
        if (a == null || b == null || a.length != b.length ||
                prefix < 1 || prefix > a.length * 8) return false;
        for (int i = 0; i < prefix; i++) {
            // Bits are counted from the most significant bit of each byte; for example, i=9 tests
            // byte 1 with mask 0x40.
            int byteIndex = i / 8, mask = 1 << (7 - i % 8);
            if (((a[byteIndex] ^ b[byteIndex]) & mask) != 0) return false;
        }
        return true;
    }
}
