/*
 * Runs two tills in one process that beacon to each other over loopback UDP. It checks that tills
 * holding the group key discover each other, expose the peer's sync identity and transport keys,
 * and drop the peer after the time-to-live. Altered or re-addressed beacons are rejected, and a
 * till without provisioning never joins.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LanPeerPresenceManagerTest {
    private LanTills.Till a, b;

    @After public void tearDown() {
        if (a != null) a.close();
        if (b != null) b.close();
    }

    @Test public void tillsWithTheGroupKeyFindEachOtherAndExpireAfterTheTtl() throws Exception {
        // Without provisioning the tills would hold no group key and would never beacon, as the
        // last test shows.
        LanTills.provision();
        int portA = LanTills.freeUdpPort(), portB = LanTills.freeUdpPort();
        // Each till listens on its own port and sends to the other's, so the two ports must be
        // crossed.
        a = new LanTills.Till("a").open(portA, portB);
        b = new LanTills.Till("b").open(portB, portA);
        String deviceB = LicenseManager.machineCode(b);
        // Polls for up to 400 rounds of 50 ms, idling the main looper between rounds, because
        // discovery happens asynchronously.
        LanTills.waitFor(() -> a.presence.snapshot().size() == 1);
        LanPeerPresenceManager.Peer peer = a.presence.snapshot().get(0);
        assertTrue(peer.isLanAttendanceCapable());
        assertEquals("127.0.0.1", peer.getAddress());
        assertEquals(deviceB, peer.getSyncIdentity().deviceId);
        assertEquals(b.presence.localSyncIdentity().eventGeneration, peer.getSyncIdentity().eventGeneration);
        // The advertised sync port is 47778 whatever UDP port carried the beacon.
        assertEquals(47778, peer.getSyncIdentity().syncPort);
        assertNotNull(a.presence.transportKeys(deviceB));
        assertTrue(a.presence.matchesPeerAddress(deviceB, InetAddress.getByName("127.0.0.1")));
        // A peer is tied to the address its beacon arrived from; any other address is not accepted
        // for that device.
        assertFalse(a.presence.matchesPeerAddress(deviceB, InetAddress.getByName("10.0.0.9")));
        b.close(); b = null;
        // Expiry follows Robolectric's clock, so advancing it one millisecond past the TTL expires
        // the peer without real waiting. The transport keys are dropped together with the peer.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LanSyncProtocol.PEER_TTL_MS + 1));
        assertTrue(a.presence.snapshot().isEmpty());
        assertNull(a.presence.transportKeys(deviceB));
    }

    @Test public void tamperedOrRelayedBeaconIsIgnored() throws Exception {
        LanTills.provision();
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Bounds receive() to 10 seconds so that a missing beacon fails the test instead of
            // hanging it.
            listener.setSoTimeout(10_000);
            a = new LanTills.Till("a").open(LanTills.freeUdpPort(), LanTills.freeUdpPort());
            // Till b beacons straight at this listener, which captures one genuine packet to
            // replay by hand.
            b = new LanTills.Till("b").open(LanTills.freeUdpPort(), listener.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            listener.receive(packet);
            String genuine = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            JSONObject otherGeneration = new JSONObject(genuine);
            // Changing session_id breaks the authenticated fields, so the beacon must be rejected.
            otherGeneration.put("session_id", otherGeneration.getString("session_id") + "x");
            a.presence.heard(otherGeneration, loopback);
            a.presence.heard(new JSONObject(genuine), InetAddress.getByName("127.0.0.2"));
            assertTrue(a.presence.snapshot().isEmpty());
            a.presence.heard(new JSONObject(genuine), loopback);
            assertEquals(1, a.presence.snapshot().size());
        }
    }

    @Test public void withoutAGroupKeyTheUnlicensedTillStaysOffTheNetwork() throws Exception {
        // No provision() call here, so the till has no group key.
        a = new LanTills.Till("a").open(LanTills.freeUdpPort(), LanTills.freeUdpPort());
        assertNull(a.presence.localSyncIdentity());
        assertFalse(a.presence.sharingApproved());
        assertFalse(a.sync.start());
    }
}
