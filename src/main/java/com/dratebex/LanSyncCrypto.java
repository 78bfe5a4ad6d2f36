/*
 * Supplies the cryptography for LAN sync. HKDF-SHA256 derives separate transport and presence keys
 * from a 32-byte group key, using a salt hashed from site, group and key id and distinct info
 * strings. Transport messages are sealed with AES-256-GCM, whose associated data is a
 * newline-joined route that both ends must rebuild byte for byte. Presence beacons carry an
 * HMAC-SHA256 over a similar newline-joined record. Text fields with line breaks are rejected so
 * field boundaries stay unambiguous.
 */
package com.dratebex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Authenticated-encryption helpers for the local-network attendance sync. */
public final class LanSyncCrypto {
    public static final int GROUP_KEY_BYTES = 32;
    public static final int TAG_BYTES = 16;
    public static final int NONCE_BYTES = 12;

    /**
     * The two info strings keep the keys apart: the same group key and context give unrelated
     * transport and presence keys.
     */
    private static final byte[] INFO =
            "megal-lan-attendance-http-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PRESENCE_INFO =
            "megal-lan-presence-v1".getBytes(StandardCharsets.UTF_8);

    private LanSyncCrypto() {}

    /**
     * Always returns 32 bytes; the group key must be exactly 32 bytes and the group 1..9999, or a
     * GeneralSecurityException is thrown.
     */
    public static byte[] deriveTransportKey(byte[] groupKey, String site,
                                             int group, String keyId)
            throws GeneralSecurityException {
        requireLength(groupKey, GROUP_KEY_BYTES, "group key");
        if (site == null || site.isEmpty() || keyId == null || keyId.isEmpty()
                || group < 1 || group > 9_999)
            throw new GeneralSecurityException("Invalid LAN sync key context.");
        return hkdfSha256(groupKey, contextSalt(site, group, keyId), INFO,
                GROUP_KEY_BYTES);
    }

    /**
     * The site, group and key id checks happen inside contextSalt.
     */
    public static byte[] derivePresenceKey(byte[] groupKey, String site,
                                            int group, String keyId)
            throws GeneralSecurityException {
        requireLength(groupKey, GROUP_KEY_BYTES, "group key");
        return hkdfSha256(groupKey, contextSalt(site, group, keyId),
                PRESENCE_INFO, GROUP_KEY_BYTES);
    }

    /**
     * Accepts only port 47,778 and a positive timestamp. Each text field must be non-empty and
     * free of line breaks, otherwise two different field lists could join to the same bytes.
     */
    public static byte[] buildPresenceAuthenticatedData(String site, int group,
            String publicId, String publicKey, String address, String nonce,
            int port, String sessionId, long timestamp)
            throws GeneralSecurityException {
        if (invalidText(site) || group < 1 || group > 9999 ||
                invalidText(publicId) || invalidText(publicKey) ||
                invalidText(address) || invalidText(nonce) || port != LanSyncProtocol.SYNC_PORT ||
                invalidText(sessionId) || timestamp <= 0)
            throw new GeneralSecurityException("Invalid LAN presence identity.");
        return String.join("\n", "MEGAL-PRESENCE/1", site,
                Integer.toString(group), publicId, publicKey, address, nonce,
                Integer.toString(port), sessionId,
                Long.toString(timestamp)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Needs a 32-byte key and non-null input and returns a 32-byte MAC.
     */
    public static byte[] hmacSha256(byte[] key, byte[] input)
            throws GeneralSecurityException {
        requireLength(key, GROUP_KEY_BYTES, "presence key");
        if (input == null) throw new GeneralSecurityException("Missing presence data.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(input);
    }

    /**
     * MessageDigest.isEqual does not stop early at the first differing byte; null on either side
     * gives false.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }

    private static byte[] contextSalt(String site, int group, String keyId)
            throws GeneralSecurityException {
        if (site == null || site.isEmpty() || keyId == null || keyId.isEmpty()
                || group < 1 || group > 9_999)
            throw new GeneralSecurityException("Invalid LAN sync key context.");
        // The salt is the SHA-256 of this text, so any change to site, group or key id yields a
        // different salt.
        String value = "megal-lan-sync|site=" + site + "|group=" + group + "|key=" + keyId;
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * method must be POST or RESPONSE, path and site must be non-empty without line breaks, and
     * the group must be 1..9999. Sender and receiver must pass the same values, or decryption
     * fails its tag check.
     */
    public static byte[] buildAad(String method, String path, String site, int group,
                                   String senderId, String recipientId,
                                   String keyId, String requestId,
                                   String nonce, String bodyHash,
                                   long timestamp, String sessionId)
            throws GeneralSecurityException {
        if (!"POST".equals(method) && !"RESPONSE".equals(method) || path == null || path.isEmpty() || containsLineBreak(path) ||
                site == null || site.isEmpty() || containsLineBreak(site) || group < 1 || group > 9_999 ||
                invalidText(senderId) || invalidText(recipientId) ||
                invalidText(keyId) || invalidText(requestId) ||
                invalidText(nonce) || invalidText(bodyHash) ||
                timestamp <= 0 || invalidText(sessionId))
            throw new GeneralSecurityException("Invalid LAN sync authenticated route.");
        return String.join("\n", "MEGAL-LAN/1", method, path, site,
                Integer.toString(group), senderId, recipientId, keyId, requestId,
                nonce, bodyHash, Long.toString(timestamp),
                sessionId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Needs a 32-byte key and a 12-byte nonce from the caller, which must not repeat under the
     * same key for GCM. The cipher returns ciphertext followed by a 16-byte tag, which is split
     * here. For example, 40 plaintext bytes give 56 bytes, cut into 40 of ciphertext and 16 of
     * tag.
     */
    public static Sealed encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext)
            throws GeneralSecurityException {
        requireLength(key, GROUP_KEY_BYTES, "transport key");
        requireLength(nonce, NONCE_BYTES, "nonce");
        if (aad == null || plaintext == null)
            throw new GeneralSecurityException("Missing LAN sync authenticated data.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BYTES * Byte.SIZE, nonce));
        cipher.updateAAD(aad);
        byte[] combined = cipher.doFinal(plaintext);
        int cipherLength = combined.length - TAG_BYTES;
        if (cipherLength < 0) throw new GeneralSecurityException("Invalid AES-GCM output.");
        return new Sealed(nonce, Arrays.copyOf(combined, cipherLength),
                Arrays.copyOfRange(combined, cipherLength, combined.length));
    }

    /**
     * Joins ciphertext and tag back into the layout the cipher expects. A wrong key, nonce or AAD,
     * or altered bytes, make doFinal throw instead of returning data.
     */
    public static byte[] decrypt(byte[] key, byte[] nonce, byte[] aad,
                                  byte[] ciphertext, byte[] tag)
            throws GeneralSecurityException {
        requireLength(key, GROUP_KEY_BYTES, "transport key");
        requireLength(nonce, NONCE_BYTES, "nonce");
        requireLength(tag, TAG_BYTES, "authentication tag");
        if (aad == null || ciphertext == null)
            throw new GeneralSecurityException("Missing LAN sync encrypted data.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BYTES * Byte.SIZE, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(ByteBuffer.allocate(ciphertext.length + tag.length)
                .put(ciphertext).put(tag).array());
    }

    /**
     * Extract, then expand: the PRK is HMAC(salt, input), and each block is HMAC(PRK, previous
     * block, info, counter), starting from an empty previous block. For 32 bytes one block is
     * enough; 40 bytes take two blocks, using 8 bytes of the second. length is capped at 255*32
     * because the counter is a single byte.
     */
    static byte[] hkdfSha256(byte[] input, byte[] salt, byte[] info, int length)
            throws GeneralSecurityException {
        if (input == null || input.length == 0 || salt == null || info == null
                || length < 1 || length > 255 * 32)
            throw new GeneralSecurityException("Invalid HKDF input.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        byte[] output = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int iteration = 1;
        while (offset < length) {
            // Re-keying with the PRK each round resets the MAC, which the first init had keyed
            // with the salt.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) iteration);
            previous = mac.doFinal();
            int copy = Math.min(previous.length, length - offset);
            System.arraycopy(previous, 0, output, offset, copy);
            offset += copy;
            ++iteration;
        }
        // Only the PRK is wiped; the output array is handed to the caller.
        Arrays.fill(prk, (byte) 0);
        return output;
    }

    private static void requireLength(byte[] bytes, int length, String name)
            throws GeneralSecurityException {
        if (bytes == null || bytes.length != length)
            throw new GeneralSecurityException("Invalid " + name + " length.");
    }

    private static boolean invalidText(String value) {
        return value == null || value.isEmpty() || containsLineBreak(value);
    }

    private static boolean containsLineBreak(String value) {
        return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
    }

    /**
     * Holds copies of the nonce, ciphertext and tag, so later changes to the arrays passed in do
     * not change it; its own fields are still mutable arrays.
     */
    public static final class Sealed {
        public final byte[] nonce;
        public final byte[] ciphertext;
        public final byte[] tag;

        Sealed(byte[] nonce, byte[] ciphertext, byte[] tag) {
            this.nonce = Arrays.copyOf(nonce, nonce.length);
            this.ciphertext = Arrays.copyOf(ciphertext, ciphertext.length);
            this.tag = Arrays.copyOf(tag, tag.length);
        }
    }
}
