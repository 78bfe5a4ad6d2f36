/*
 * Holds the till group's LAN sync keys as a JSON document encrypted with AES-GCM under an Android
 * Keystore key: one CURRENT key and optionally one PREVIOUS key, each 32 bytes. Private
 * SharedPreferences receive only the Base64 nonce and ciphertext. applyProvisioning() validates a
 * server response, rebuilds a normalized document and re-encrypts it only when it differs from
 * what is stored. load() and loadForGroup() decrypt the document into a LanSyncProtocol.KeyRing
 * for a matching site and group, while captureRecoveryState() returns the decrypted document.
 * Every public method that touches storage holds the static LOCK, and the private methods ending
 * in Locked are only called with it held.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the till's local LAN key ring with a non-exportable Android Keystore
 * AES-GCM wrapping key. Plain SharedPreferences receive only a random nonce and
 * ciphertext, so the raw AES-256 group keys never touch app storage.
 */
public final class LanGroupKeyStore {
    private static final String PREFS = "megal_lan_keyring_v1";
    private static final String WRAP_ALIAS = "megal_lan_keyring_wrap_v1";
    private static final String PREF_NONCE = "nonce";
    private static final String PREF_CIPHERTEXT = "ciphertext";
    /**
     * Bound as additional authenticated data, so stored ciphertext only decrypts when these exact
     * bytes are supplied; changing them makes existing rings unreadable.
     */
    private static final byte[] WRAP_AAD =
            "Megal EPOS Android LAN key ring v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so separate instances in one process serialize their read, compare and write cycles
     * on the same preferences file.
     */
    private static final Object LOCK = new Object();
    private final Context context;

    public LanGroupKeyStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the decrypted logical key ring for recovery. Fails when a stored
     * ciphertext exists but its wrapping key is missing, rather than letting an
     * incomplete state look successful.
     */
    public JSONObject captureRecoveryState() throws GeneralSecurityException, JSONException {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The alias is checked only when ciphertext exists. Otherwise decryptStoredJsonLocked
            // would reach wrappingKey(), which creates a new key for a missing alias, and
            // decryption would fail with a less specific tag error.
            if (!prefs.getString(PREF_CIPHERTEXT, "").isEmpty()) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                try { keyStore.load(null); }
                catch (Exception e) {
                    throw new GeneralSecurityException("LAN recovery keystore unavailable", e);
                }
                if (!keyStore.containsAlias(WRAP_ALIAS)) {
                    throw new GeneralSecurityException(
                            "LAN recovery wrapping key unavailable; protected state cannot be omitted.");
                }
            }
            // An empty result means nothing is stored, which is reported as available=false with a
            // null logical_keyring.
            String logicalJson = decryptStoredJsonLocked();
            // The Keystore wrapping key is not portable to another device, so a
            // restore always requires fresh server provisioning.
            return new JSONObject()
                    .put("available", !logicalJson.isEmpty())
                    .put("requires_server_reprovisioning", true)
                    .put("logical_keyring", logicalJson.isEmpty()
                            ? JSONObject.NULL : new JSONObject(logicalJson));
        }
    }

    /**
     * Validates server-issued LAN provisioning and stores it Keystore-wrapped in
     * one commit. Unavailable provisioning clears the stored ring. Returns whether
     * the stored state changed.
     */
    public boolean applyProvisioning(JSONObject provisioning, int launchTillGroupNumber)
            throws JSONException, GeneralSecurityException {
        // Null leaves stored state untouched and reports no change, unlike available=false, which
        // wipes the ring.
        if (provisioning == null) return false;
        synchronized (LOCK) {
            // Returns true only if a ring was stored before clearing.
            if (!provisioning.optBoolean("available", false)) return clearLocked();
            if (provisioning.getInt("protocol_version") != 1) {
                throw new JSONException("Unsupported LAN sync provisioning version.");
            }
            int providedGroup = provisioning.getInt("till_group_number");
            // The group must equal the one the till was launched with and lie in 1 to 9999; a
            // mismatch throws rather than clearing the stored ring.
            if (providedGroup != launchTillGroupNumber
                    || providedGroup < 1 || providedGroup > 9999) {
                throw new JSONException("LAN sync provisioning belongs to another till group.");
            }
            // The site id must be text of 16 to 100 characters after trimming.
            String siteId = strictText(provisioning, "site_id", 16, 100);
            JSONArray sourceKeys = provisioning.getJSONArray("keys");
            // One or two keys are allowed: a CURRENT key and at most one PREVIOUS key.
            if (sourceKeys.length() < 1 || sourceKeys.length() > 2) {
                throw new JSONException("LAN sync provisioning must contain a current key.");
            }
            JSONObject material = new JSONObject()
                    .put("protocol_version", 1)
                    .put("site_id", siteId)
                    .put("till_group_number", providedGroup);
            JSONArray keys = new JSONArray();
            // Index 0 tracks CURRENT and index 1 PREVIOUS. For example, [CURRENT, CURRENT] fails
            // on the second entry, while [PREVIOUS] alone passes the loop and fails the check
            // after it.
            boolean [] seenRoles = new boolean[2];
            for (int index = 0; index < sourceKeys.length(); index++) {
                JSONObject source = sourceKeys.getJSONObject(index);
                String keyId = strictText(source, "key_id", 1, 100);
                // The length bounds 7 and 8 fit "CURRENT" and "PREVIOUS"; the exact comparison
                // below decides the role.
                String role = strictText(source, "role", 7, 8);
                int roleIndex;
                if ("CURRENT".equals(role)) roleIndex = 0;
                else if ("PREVIOUS".equals(role)) roleIndex = 1;
                else throw new JSONException("Unknown LAN sync key role.");
                if (seenRoles[roleIndex]) {
                    throw new JSONException("LAN sync provisioning has two "
                            + (roleIndex == 0 ? "current" : "previous") + " keys.");
                }
                seenRoles[roleIndex] = true;
                byte[] rawKey;
                // Decoding errors become JSONException, so callers see a single exception type for
                // malformed provisioning.
                try { rawKey = Base64.getDecoder().decode(source.getString("key_base64")); }
                catch (IllegalArgumentException e) {
                    throw new JSONException("Invalid LAN group key encoding.");
                }
                // AES-256 keys are 32 bytes; the decoded buffer is zeroed before the throw.
                if (rawKey.length != LanSyncCrypto.GROUP_KEY_BYTES) {
                    Arrays.fill(rawKey, (byte) 0);
                    throw new JSONException("Invalid LAN group key length.");
                }
                // Only the listed fields are copied, so extra source fields are dropped. An
                // explicit null expires_at stays null, while a missing one becomes an empty
                // string.
                keys.put(new JSONObject()
                        .put("key_id", keyId)
                        .put("role", role)
                        .put("key_base64", Base64.getEncoder().encodeToString(rawKey))
                        .put("expires_at", source.isNull("expires_at") ? JSONObject.NULL
                                : source.optString("expires_at", "")));
                Arrays.fill(rawKey, (byte) 0);
            }
            if (!seenRoles[0]) {
                throw new JSONException("LAN sync provisioning has no current key.");
            }
            material.put("keys", keys);
            // The document is built in the same field order each time, so comparing its text with
            // the decrypted stored text detects unchanged provisioning and avoids re-encrypting
            // with a fresh nonce.
            String normalized = material.toString();
            String existing;
            // An unreadable stored ring is replaced by the new provisioning.
            try { existing = decryptStoredJsonLocked(); }
            catch (GeneralSecurityException e) { existing = ""; }
            if (normalized.equals(existing)) return false;
            encryptAndStoreLocked(normalized);
            return true;
        }
    }

    /**
     * Loads the current/previous ring for the given site and till group. An
     * expired previous key is omitted.
     */
    public LanSyncProtocol.KeyRing load(String expectedSiteId, int expectedTillGroupNumber) {
        synchronized (LOCK) {
            try {
                String json = decryptStoredJsonLocked();
                // Nothing stored yields null, the same result as any mismatch or failure below.
                if (json.isEmpty()) return null;
                JSONObject material = new JSONObject(json);
                if (material.getInt("protocol_version") != 1
                        || material.getInt("till_group_number") != expectedTillGroupNumber
                        || !strictText(material, "site_id", 16, 100).equals(expectedSiteId)) {
                    return null;
                }
                JSONArray keys = material.getJSONArray("keys");
                LanSyncProtocol.KeyMaterial current = null;
                LanSyncProtocol.KeyMaterial previous = null;
                for (int index = 0; index < keys.length(); index++) {
                    JSONObject entry = keys.getJSONObject(index);
                    String role = entry.getString("role");
                    // Expired PREVIOUS keys are skipped before decoding; a CURRENT key is used
                    // whatever its expires_at says.
                    if ("PREVIOUS".equals(role) && !entry.isNull("expires_at")
                            && isExpired(entry.optString("expires_at", ""))) continue;
                    byte[] raw = Base64.getDecoder().decode(entry.getString("key_base64"));
                    try {
                        LanSyncProtocol.KeyMaterial decoded = new LanSyncProtocol.KeyMaterial(
                                entry.getString("key_id"), raw);
                        // A later entry of the same role would overwrite an earlier one;
                        // applyProvisioning never stores duplicates.
                        if ("CURRENT".equals(role)) current = decoded;
                        else if ("PREVIOUS".equals(role)) previous = decoded;
                    } finally {
                        // Zeroed even if constructing the key material throws.
                        Arrays.fill(raw, (byte) 0);
                    }
                }
                // A ring without a CURRENT key is treated as unavailable.
                return current == null ? null : new LanSyncProtocol.KeyRing(
                        expectedSiteId, expectedTillGroupNumber, current, previous);
            } catch (Exception ignored) {
                // Decryption failures, malformed JSON and bad Base64 all read as "no ring", never
                // as an exception.
                return null;
            }
        }
    }

    public LanSyncProtocol.KeyRing loadForGroup(int expectedTillGroupNumber) {
        String siteId = storedSiteId();
        // An empty site id means nothing is stored or it could not be decrypted, so no ring is
        // returned.
        return siteId.isEmpty() ? null : load(siteId, expectedTillGroupNumber);
    }

    public String storedSiteId() {
        synchronized (LOCK) {
            try {
                String json = decryptStoredJsonLocked();
                return json.isEmpty() ? "" : new JSONObject(json).optString("site_id", "");
            } catch (Exception ignored) { return ""; }
        }
    }

    private boolean clearLocked() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean existed = prefs.contains(PREF_NONCE) || prefs.contains(PREF_CIPHERTEXT);
        // The Keystore wrapping key is left in place; apply clears the in-memory values at once
        // and writes to disk asynchronously.
        prefs.edit().clear().apply();
        return existed;
    }

    private String decryptStoredJsonLocked() throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String nonceValue = prefs.getString(PREF_NONCE, "");
        String ciphertextValue = prefs.getString(PREF_CIPHERTEXT, "");
        // A missing nonce or ciphertext is treated as nothing stored, returning an empty string.
        if (nonceValue == null || nonceValue.isEmpty()
                || ciphertextValue == null || ciphertextValue.isEmpty()) return "";
        byte[] nonce;
        byte[] ciphertext;
        try {
            nonce = Base64.getDecoder().decode(nonceValue);
            ciphertext = Base64.getDecoder().decode(ciphertextValue);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid protected LAN key ring.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag. A tampered ciphertext, or a wrapping key that has since been
        // regenerated, makes doFinal throw AEADBadTagException, a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(WRAP_AAD);
        byte[] logical = cipher.doFinal(ciphertext);
        try {
            return new String(logical, StandardCharsets.UTF_8);
        } finally {
            // The decrypted bytes are zeroed once the String has been built from them.
            Arrays.fill(logical, (byte) 0);
        }
    }

    private void encryptAndStoreLocked(String json) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the provider creates a
        // fresh nonce, which getIV reads back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey());
        byte[] nonce = cipher.getIV();
        cipher.updateAAD(WRAP_AAD);
        byte[] logical = json.getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext;
        try {
            ciphertext = cipher.doFinal(logical);
        } finally {
            Arrays.fill(logical, (byte) 0);
        }
        // Nonce and ciphertext are written in one synchronous commit, so a stored pair always
        // belongs together.
        boolean committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_NONCE, Base64.getEncoder().encodeToString(nonce))
                .putString(PREF_CIPHERTEXT, Base64.getEncoder().encodeToString(ciphertext))
                .commit();
        if (!committed) throw new GeneralSecurityException("The protected LAN key could not be saved.");
    }

    private SecretKey wrappingKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try { keyStore.load(null); }
        catch (Exception e) { throw new GeneralSecurityException("Android Keystore is unavailable.", e); }
        Key existing = keyStore.getKey(WRAP_ALIAS, null);
        // The existing key is reused; a new one is created only when the alias holds no secret
        // key.
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key limited to GCM without padding, usable only inside the Keystore, so
        // encryption and decryption above go through it.
        generator.init(new KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private static boolean isExpired(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        // "Expired" means not strictly after now, so a key expiring this instant is already
        // expired. The value must be an ISO-8601 instant such as one ending in Z, and an
        // unparseable value counts as expired.
        try { return !Instant.parse(value.trim()).isAfter(Instant.now()); }
        catch (DateTimeParseException ignored) { return true; }
    }

    private static String strictText(JSONObject object, String name, int min, int max)
            throws JSONException {
        // get throws JSONException for a missing field; numbers and other non-string values are
        // rejected rather than converted to text.
        Object value = object.get(name);
        if (!(value instanceof String)) throw new JSONException(name + " must be text.");
        String text = ((String) value).trim();
        if (text.length() < min || text.length() > max
                || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new JSONException("Invalid " + name + ".");
        }
        return text;
    }

}
