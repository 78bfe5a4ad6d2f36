/*
 * Receiving-side pieces of LAN attendance sync. Route decides whether a request is addressed to
 * this device under a key that the local KeyRing still holds. ReplayWindow classifies each sender
 * sequence as new, as an exact resend or as rejected, and ContiguousCursor tracks how far a
 * sender's sequence has arrived without gaps. PeerDirectory lists peer tokens seen within
 * PEER_TTL_MS, and AttendanceReducer folds events into per-shift state and hands out copies of it.
 * The stateful helpers synchronize their public methods, so one instance can be shared across
 * threads.
 */
package com.dratebex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** LAN attendance sync contracts: routing, replay protection, peers, keys and reduction. */
public final class LanSyncProtocol {
    public static final int SYNC_PORT = 47_778;
    public static final String CAPABILITY = "attendance_sync_v1";
    public static final String BACK_OFFICE_CAPABILITY =
            "LAN_ATTENDANCE_SYNC_V1";
    public static final String EXCHANGE_PATH =
            "/megal-lan/v1/events/exchange";
    public static final long PEER_TTL_MS = 10_000L;
    public static final int VERSION = 1;

    private LanSyncProtocol() {
    }

    /** Immutable identity of one shop/group and the selected-peer route. */
    public static final class Route {
        public final String siteId;
        public final int tillGroup;
        public final String senderDeviceId;
        public final String senderInstanceId;
        public final String senderBootNonce;
        public final String senderEventGeneration;
        public final String receiverDeviceId;
        public final String receiverBootNonce;
        public final long requestSequence;
        public final String keyId;

        public Route(String siteId, int tillGroup, String senderDeviceId,
                String senderInstanceId, String senderBootNonce,
                String senderEventGeneration, String receiverDeviceId,
                String receiverBootNonce, long requestSequence, String keyId) {
            this.siteId = siteId;
            this.tillGroup = tillGroup;
            this.senderDeviceId = senderDeviceId;
            this.senderInstanceId = senderInstanceId;
            this.senderBootNonce = senderBootNonce;
            this.senderEventGeneration = senderEventGeneration;
            this.receiverDeviceId = receiverDeviceId;
            this.receiverBootNonce = receiverBootNonce;
            this.requestSequence = requestSequence;
            this.keyId = keyId;
        }

        /**
         * True only when all of these hold: the site, till group, receiver device and receiver
         * boot nonce equal the local values; the sender boot nonce and generation are non-empty;
         * the sequence is positive; and a key ring for the same site and group still holds keyId
         * as its current or previous key. Each equals is called on a local argument after a null
         * test, so null locals give false instead of throwing.
         */
        public boolean matchesReceiver(String localSiteId, int localTillGroup,
                String localReceiverDeviceId, String localReceiverBootNonce,
                KeyRing keyRing) {
            return localSiteId != null && localSiteId.equals(siteId) &&
                    tillGroup == localTillGroup && localReceiverDeviceId != null &&
                    localReceiverDeviceId.equals(receiverDeviceId) &&
                    localReceiverBootNonce != null &&
                    localReceiverBootNonce.equals(receiverBootNonce) &&
                    senderBootNonce != null && !senderBootNonce.isEmpty() &&
                    senderEventGeneration != null &&
                    !senderEventGeneration.isEmpty() &&
                    requestSequence > 0L && keyRing != null &&
                    keyRing.matches(localSiteId, localTillGroup) &&
                    keyRing.resolve(keyId) != null;
        }
    }

    /** Exact accepted identities for rejected/resent sequences. */
    public static final class ReplayWindow {
        /**
         * Highest accepted sequence per scope, where a scope is the device id and boot nonce
         * joined by a newline, so a new boot nonce starts counting from zero again.
         */
        private final Map<String, Long> highest = new HashMap<>();
        /**
         * Digest stored per scope-and-sequence key, so a resent request can be told apart from a
         * different request that reuses an accepted sequence.
         */
        private final Map<String, String> acceptedDigests = new HashMap<>();

        /** Legacy callers retain their stricter in-memory monotonic check. */
        public synchronized boolean accept(String sourceDeviceId, long sequence) {
            return accept(sourceDeviceId, "legacy-boot", sequence,
                    "legacy-" + sequence) == 1;
        }

        /**
         * Returns 1 for a newly accepted sequence and 0 when the same scope and sequence arrive
         * again with an identical digest. It returns -1 for blank identifiers, non-positive
         * sequences, a reused sequence with a different digest, or any sequence at or below the
         * highest accepted. Example for one scope: 5 with digest d gives 1, 5 with d again gives
         * 0, 5 with e gives -1, and 4 afterwards gives -1 even though 4 was never seen.
         */
        public synchronized int accept(String sourceDeviceId, String sourceBootNonce,
                long sequence, String normalisedDigest) {
            if (sourceDeviceId == null || sourceDeviceId.isEmpty() ||
                    sourceBootNonce == null || sourceBootNonce.isEmpty() ||
                    normalisedDigest == null || normalisedDigest.isEmpty() ||
                    sequence <= 0L) {
                return -1;
            }
            String scope = sourceDeviceId + '\n' + sourceBootNonce;
            String key = scope + '\n' + sequence;
            String previous = acceptedDigests.get(key);
            // The exact-match lookup runs before the ordering test, so a genuine resend is
            // answered with 0 instead of being refused as stale.
            if (previous != null) {
                return previous.equals(normalisedDigest) ? 0 : -1;
            }
            if (sequence <= highest.getOrDefault(scope, 0L)) {
                return -1;
            }
            highest.put(scope, sequence);
            acceptedDigests.put(key, normalisedDigest);
            return 1;
        }
    }

    /** On-device peer directory keyed by peer token, expiring after PEER_TTL_MS. */
    public static final class PeerDirectory {
        private final Map<String, Long> lastSeen = new HashMap<>();

        public synchronized void observe(String peerToken, long nowMs) {
            if (peerToken != null && !peerToken.isEmpty() && nowMs >= 0L) {
                lastSeen.put(peerToken, nowMs);
            }
        }

        /**
         * Prunes expired tokens from the map as a side effect, then returns the remaining tokens
         * in natural string order as an unmodifiable list. An entry survives while its time is not
         * below nowMs minus PEER_TTL_MS: a token seen at 1000 is still listed at 11000 but is
         * removed at 11001.
         */
        public synchronized List<String> snapshot(long nowMs) {
            long cutoff = nowMs - PEER_TTL_MS;
            lastSeen.entrySet().removeIf(entry -> entry.getValue() < cutoff);
            List<String> peers = new ArrayList<>(lastSeen.keySet());
            peers.sort(Comparator.naturalOrder());
            return Collections.unmodifiableList(peers);
        }
    }

    /** Two-key group ring (current and previous) that permits key rotation. */
    public static final class KeyRing {
        public final String siteId;
        public final int tillGroup;
        public final KeyMaterial current;
        public final KeyMaterial previous;

        /**
         * Rejects a site id outside 16 to 100 characters, a till group outside 1 to 9999, a
         * missing current key, and a previous key that shares the current key id, so resolve can
         * never match one id twice.
         */
        public KeyRing(String siteId, int tillGroup, KeyMaterial current,
                KeyMaterial previous) {
            if (siteId == null || siteId.length() < 16 || siteId.length() > 100 ||
                    tillGroup < 1 || tillGroup > 9999 || current == null ||
                    (previous != null && previous.keyId.equals(current.keyId))) {
                throw new IllegalArgumentException("Invalid LAN key ring.");
            }
            this.siteId = siteId;
            this.tillGroup = tillGroup;
            this.current = current;
            this.previous = previous;
        }

        /**
         * The current key is checked first; an unknown or null id gives null.
         */
        public KeyMaterial resolve(String keyId) {
            if (current.keyId.equals(keyId)) {
                return current;
            }
            return previous != null && previous.keyId.equals(keyId) ? previous : null;
        }

        public boolean matches(String localSiteId, int localTillGroup) {
            return siteId.equals(localSiteId) && tillGroup == localTillGroup;
        }
    }

    public static final class KeyMaterial {
        public final String keyId;
        private final byte[] key;

        /**
         * Requires a non-blank id of at most 100 characters, measured before trimming, and a key
         * of exactly 32 bytes; the id is stored trimmed.
         */
        public KeyMaterial(String keyId, byte[] key) {
            if (keyId == null || keyId.trim().isEmpty() || keyId.length() > 100 ||
                    key == null || key.length != LanSyncCrypto.GROUP_KEY_BYTES) {
                throw new IllegalArgumentException("Invalid LAN group key.");
            }
            this.keyId = keyId.trim();
            this.key = Arrays.copyOf(key, key.length);
        }

        /**
         * Each call returns a fresh copy, so the caller owns the array and may clear it without
         * affecting the stored key.
         */
        public byte[] copyKey() {
            return Arrays.copyOf(key, key.length);
        }
    }

    /** Advances through the source's per-generation transport sequence. */
    public static final class ContiguousCursor {
        /**
         * Largest n such that every sequence from 1 to n has been observed in the current
         * generation.
         */
        private long through;
        private String generation = "";
        private final Set<Long> seen = new HashSet<>();

        /**
         * Invalid input leaves the state untouched and returns the current value. A different
         * generation, including the first one because the initial value is empty, clears
         * everything before the sequence is recorded. Example within one generation: observing 2
         * returns 0, then 1 returns 2, then 4 returns 2, then 3 returns 4.
         */
        public synchronized long observe(String generation, long sequence) {
            if (generation == null || generation.isEmpty() || sequence <= 0L) {
                return through;
            }
            if (!generation.equals(this.generation)) {
                this.generation = generation;
                through = 0L;
                seen.clear();
            }
            if (sequence > through) {
                seen.add(sequence);
                // The call to remove also serves as the membership test: each step consumes the
                // next expected sequence and stops at the first gap.
                while (seen.remove(through + 1L)) {
                    through++;
                }
            }
            return through;
        }

        public synchronized long through() {
            return through;
        }

        public synchronized String generation() {
            return generation;
        }
    }

    public static final class Shift {
        public final String shiftId;
        public int userNumber;
        public String userName = "";
        public String clockInAt = "";
        public String clockOutAt = "";

        private Shift(String shiftId) {
            this.shiftId = shiftId;
        }

        private Shift(Shift other) {
            shiftId = other.shiftId;
            userNumber = other.userNumber;
            userName = other.userName;
            clockInAt = other.clockInAt;
            clockOutAt = other.clockOutAt;
        }
    }

    /** Duplicate-safe attendance reducer. */
    public static final class AttendanceReducer {
        private final Set<String> eventIds = new HashSet<>();
        private final Map<String, Shift> shifts = new HashMap<>();

        /**
         * Returns false for an event id already applied. The first event for a shift sets its
         * clock-in time, user number and name. A later event must have the same clock-in time, and
         * its user number must match unless either number is not positive; otherwise
         * IllegalArgumentException is thrown. Clock-out only moves forward in plain string order,
         * and an empty clock-out never clears a stored one.
         */
        public synchronized boolean apply(LanAttendanceEvent event) {
            if (!eventIds.add(event.eventId)) {
                return false;
            }
            Shift shift = shifts.computeIfAbsent(event.shiftId, Shift::new);
            if (shift.clockInAt.isEmpty()) {
                shift.clockInAt = event.clockInAt;
                shift.userNumber = event.userNumber;
                shift.userName = event.userName;
            } else if (!shift.clockInAt.equals(event.clockInAt) ||
                    (shift.userNumber > 0 && event.userNumber > 0 &&
                            shift.userNumber != event.userNumber)) {
                eventIds.remove(event.eventId);
                throw new IllegalArgumentException(
                        "Conflicting stable attendance shift.");
            }
            if (!event.clockOutAt.isEmpty() && (shift.clockOutAt.isEmpty() ||
                    event.clockOutAt.compareTo(shift.clockOutAt) > 0)) {
                shift.clockOutAt = event.clockOutAt;
            }
            return true;
        }

        /**
         * Returns a copy, or null for an unknown id, so the reducer's state cannot be changed
         * through the result.
         */
        public synchronized Shift get(String shiftId) {
            Shift shift = shifts.get(shiftId);
            return shift == null ? null : new Shift(shift);
        }
    }
}
