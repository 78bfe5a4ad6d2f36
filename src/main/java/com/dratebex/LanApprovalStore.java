/*
 * Keeps this till's LAN sync keypair, the approved group roster and peers' membership certificates
 * in private SharedPreferences, and decides which public key to trust for a device in a group.
 * pairing() creates the local keypair once and saves it, and accept() replaces the stored roster.
 * peerKey() checks the roster against the licence identity and the requested group. It then
 * prefers a stored peer certificate that verifies against the authority key and is no older than
 * the roster, and otherwise falls back to the roster's member entry. acceptPeerCertificate()
 * stores a peer certificate only after this till finds its own key through peerKey().
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanApprovalStore {
    public static final String CAPABILITY = "LAN_APPROVAL_V1";

    /**
     * Static, so separate store instances in one process still create and save only one keypair;
     * the per-instance synchronized lock would not cover them.
     */
    private static final Object KEY_LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    private final String authorityKey;
    /**
     * Maps a certificate's full JSON text to its verified payload; a concurrent map because
     * peerKey and verified run without the instance lock.
     */
    private final Map<String, JSONObject> verifiedCertificates = new ConcurrentHashMap<>();

    LanApprovalStore(Context context, String authorityKey) {
        // Holds the application context so the store never keeps an activity alive.
        this.context = context.getApplicationContext();
        this.authorityKey = authorityKey;
        prefs = this.context.getSharedPreferences("lan_approval_v1", Context.MODE_PRIVATE);
    }

    public LanApprovalStore(Context context) {
        // Supplies the built-in authority key that verified() passes to certificate verification.
        this(context, "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhAUJij+7DOHeuzcPO18iXEktHDvXvDF09E3FfnSluIzedX1TDw+fZt7JTbr0oQv4b/NLjf31Wc95G3+rgwz2KA==");
    }

    public synchronized LanLocalPairing pairing() throws GeneralSecurityException {
        synchronized (KEY_LOCK) {
            String privateKey = prefs.getString("private_key", "");
            // A saved private key means both halves were committed together earlier, so the pair
            // is reused rather than regenerated.
            if (!privateKey.isEmpty()) {
                return new LanLocalPairing(privateKey, prefs.getString("public_key", ""));
            }
            LanLocalPairing created = new LanLocalPairing();
            // commit is synchronous and reports failure; an unsaved identity would change on the
            // next call, so failure throws instead of returning the new pair.
            if (!prefs.edit()
                    .putString("private_key", created.privateKey())
                    .putString("public_key", created.publicKey())
                    .commit()) {
                throw new GeneralSecurityException("Cannot save this till's sync identity");
            }
            return created;
        }
    }

    public synchronized void accept(JSONObject roster) {
        // A null roster leaves the stored one untouched.
        if (roster == null) return;
        prefs.edit().putString("roster", roster.toString()).commit();
    }

    public String peerKey(String deviceId, int groupNumber) {
        try {
            // Every failed gate, and any exception, returns an empty string, which selfApproved
            // and acceptPeerCertificate treat as no trusted key.
            if (!LicenseManager.lanLicenceAllowed(context)) return "";
            LicenseManager.SyncIdentity local = LicenseManager.syncIdentity(context);
            JSONObject roster = new JSONObject(prefs.getString("roster", "{}"));
            long now = System.currentTimeMillis();
            // The roster must name this device and licence email (email case-insensitive), match
            // the group and be approved. It may also be stamped at most five minutes ahead of this
            // clock: with now at 1,000,000 ms, issued_at_ms up to 1,300,000 passes.
            if (!local.machineHash.equals(roster.optString("device_id"))
                    || !local.email.equalsIgnoreCase(roster.optString("email"))
                    || groupNumber != roster.optInt("group") || !roster.optBoolean("approved")
                    || now < roster.optLong("issued_at_ms") - 5L * 60L * 1000L) return "";
            JSONArray members = roster.optJSONArray("members");
            // This till must itself be an unexpired roster member, or no peer key is returned at
            // all.
            if (members == null || memberKey(members, local.machineHash, now).isEmpty()) return "";
            String cachedMemberKey = memberKey(members, deviceId, now);
            // With no stored certificate the text is "{}", which has no payload, so verified
            // returns null.
            JSONObject pairedPeer = verified(
                    new JSONObject(prefs.getString("peer_certificate:" + deviceId, "{}")), now);
            JSONObject ourCertificate = verified(roster.optJSONObject("membership_certificate"), now);
            // A stored peer certificate wins only if both certificates verify and share a group,
            // it names this device id, and it was issued no earlier than the roster.
            if (LanMembershipCertificate.sameGroup(ourCertificate, pairedPeer)
                    && deviceId.equals(pairedPeer.optString("device_id"))
                    && pairedPeer.optLong("issued_at_ms") >= roster.optLong("issued_at_ms")) {
                return pairedPeer.optString("public_key");
            }
            // May be empty when the device is absent from the roster or its entry has expired.
            return cachedMemberKey;
        } catch (Exception ignored) { return ""; }
    }

    public JSONObject ownCertificate() {
        try {
            return new JSONObject(prefs.getString("roster", "{}")).optJSONObject("membership_certificate");
        } catch (Exception ignored) { return null; }
    }

    public synchronized boolean acceptPeerCertificate(String deviceId, int groupNumber,
                                                      String publicKey, JSONObject certificate) {
        try {
            LicenseManager.SyncIdentity local = LicenseManager.syncIdentity(context);
            // Peer certificates are stored only once this till's own pairing key is what peerKey
            // resolves for it.
            if (!selfApproved(local.machineHash, groupNumber, pairing().publicKey())) return false;
            long now = System.currentTimeMillis();
            JSONObject ours = verified(ownCertificate(), now);
            JSONObject peer = verified(certificate, now);
            if (!LanMembershipCertificate.sameGroup(ours, peer) || groupNumber != peer.optInt("group")
                    || !deviceId.equals(peer.optString("device_id"))
                    || !publicKey.equals(peer.optString("public_key"))) return false;
            String key = "peer_certificate:" + deviceId;
            String next = certificate.toString();
            // A stored certificate with a strictly later issued_at_ms is kept; an equal one lets
            // the incoming certificate replace it.
            JSONObject current = verified(new JSONObject(prefs.getString(key, "{}")), now);
            if (current != null && current.optLong("issued_at_ms") > peer.optLong("issued_at_ms"))
                return false;
            if (!next.equals(prefs.getString(key, ""))) {
                // apply writes asynchronously, but SharedPreferences updates its in-memory values
                // at once, so the peerKey call below already sees the new certificate.
                prefs.edit().putString(key, next).apply();
            }
            // True only if the key the store would now trust equals the offered key, whether it
            // came from the certificate or from the roster entry.
            return publicKey.equals(peerKey(deviceId, groupNumber));
        } catch (Exception ignored) { return false; }
    }

    private JSONObject verified(JSONObject certificate, long now) {
        if (certificate == null || !certificate.has("payload")) {
            return null;
        }
        String cacheKey = certificate.toString();
        JSONObject payload = verifiedCertificates.get(cacheKey);
        if (payload == null) {
            payload = LanMembershipCertificate.verify(certificate, authorityKey, now);
            if (payload != null) {
                // Bounded cache of successfully verified certificates.
                if (verifiedCertificates.size() > 512) {
                    verifiedCertificates.clear();
                }
                verifiedCertificates.put(cacheKey, payload);
            }
        }
        // The time window is rechecked on every call even for cached payloads, so cached
        // certificates still expire or wait out their future issue time.
        return payload != null && now >= payload.optLong("issued_at_ms") - 5L * 60L * 1000L
                && now <= payload.optLong("valid_until_ms") ? payload : null;
    }

    /** Returns the public key of the unexpired member with the given device id, or an empty string. */
    static String memberKey(JSONArray members, String deviceId, long now) {
        // The first matching entry wins; a missing valid_until_ms defaults to 0, so that entry
        // counts as expired.
        for (int index = 0; index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member != null && deviceId.equals(member.optString("device_id"))
                    && now <= member.optLong("valid_until_ms", 0L)) {
                return member.optString("public_key", "");
            }
        }
        return "";
    }

    public boolean selfApproved(String deviceId, int groupNumber, String localPublicKey) {
        // Requiring a non-empty local key stops an empty one from matching peerKey's empty "not
        // trusted" result.
        return !localPublicKey.isEmpty() && localPublicKey.equals(peerKey(deviceId, groupNumber));
    }
}
