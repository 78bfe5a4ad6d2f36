/*
 * Finds the other tills of this till's group on the local network and decides which of them to
 * trust. Every few seconds it sends a presence beacon by UDP broadcast on each local IPv4 network
 * and listens for the beacons of others. With a server-provisioned group key (LanGroupKeyStore)
 * a beacon is authenticated by an HMAC under the group's presence key; without one, a till
 * approved by Back Office (LanApprovalStore) signs its beacon with its pairing key and peers
 * check it against the approved key for that device. A peer is listed while its last valid
 * beacon is younger than LanSyncProtocol.PEER_TTL_MS, at the address the beacon came from and
 * only on a local subnet. The local sync identity joins the licence's till code with the LAN
 * stream that the attendance database holds (lan_sync_meta).
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Presence beacons and peer trust for LAN group sync. */
public final class LanPeerPresenceManager {
	/** UDP port that beacons are sent to and heard on. */
	public static final int PRESENCE_PORT = 47_779;
	/** Beacons go out at this interval, well inside the peer time to live. */
	private static final long BEACON_INTERVAL_MS = 2_000L;
	private static final int MAX_BEACON_BYTES = 8 * 1024;

	/** This till's identity for the sync exchange; every field is non-empty. */
	public static final class LocalSyncIdentity {
		public final String siteId, deviceId, instanceId, bootNonce, eventGeneration;
		public final int tillGroup;
		LocalSyncIdentity(String siteId, int tillGroup, String deviceId, String instanceId,
				String bootNonce, String eventGeneration) {
			this.siteId = siteId; this.tillGroup = tillGroup; this.deviceId = deviceId;
			this.instanceId = instanceId; this.bootNonce = bootNonce;
			this.eventGeneration = eventGeneration;
		}
	}

	/** What a peer's beacon advertised; syncPort is the TCP port of its exchange server. */
	public static final class PeerSyncIdentity {
		public final String deviceId, siteId, keyId, instanceId, bootNonce, eventGeneration;
		public final int tillGroup, syncPort;
		PeerSyncIdentity(String deviceId, String siteId, int tillGroup, String keyId,
				String instanceId, String bootNonce, String eventGeneration, int syncPort) {
			this.deviceId = deviceId; this.siteId = siteId; this.tillGroup = tillGroup;
			this.keyId = keyId; this.instanceId = instanceId; this.bootNonce = bootNonce;
			this.eventGeneration = eventGeneration; this.syncPort = syncPort;
		}
	}

	/** A peer heard within the time to live. */
	public static final class Peer {
		private final String address;
		private final PeerSyncIdentity identity;
		private final List<String> capabilities;
		Peer(String address, PeerSyncIdentity identity, List<String> capabilities) {
			this.address = address; this.identity = identity;
			this.capabilities = capabilities;
		}
		public boolean isLanAttendanceCapable() { return capabilities.contains(LanSyncProtocol.CAPABILITY); }
		public String getAddress() { return address; }
		public PeerSyncIdentity getSyncIdentity() { return identity; }
	}

	/**
	 * One place beacons are sent to: a broadcast (or, in tests, loopback) destination and this
	 * till's address on the network it reaches, which the beacon names.
	 */
	private static final class Target {
		final InetSocketAddress destination; final InetAddress local;
		Target(InetSocketAddress destination, InetAddress local) { this.destination = destination; this.local = local; }
	}

	private final Context context;
	private final int tillGroup;
	private final int listenPort;
	/** Fixed destination for tests on loopback; null means broadcast on every local network. */
	private final InetSocketAddress fixedTarget;
	private final LanGroupKeyStore keyStore;
	private final LanApprovalStore approvals;
	private final SecureRandom random = new SecureRandom();
	/** Changes with every process start, so peers can tell a restarted till apart. */
	private final String bootNonce = UUID.randomUUID().toString().replace("-", "");
	private final LanSyncProtocol.PeerDirectory directory = new LanSyncProtocol.PeerDirectory();
	private final Map<String, Peer> peers = new ConcurrentHashMap<>();
	private ScheduledExecutorService executor;
	private DatagramSocket socket;

	public LanPeerPresenceManager(Context context, int tillGroup) {
		this(context, tillGroup, PRESENCE_PORT, null);
	}

	/** Listens on listenPort and sends every beacon to target instead of broadcasting. */
	LanPeerPresenceManager(Context context, int tillGroup, int listenPort, InetSocketAddress target) {
		this.context = context; this.tillGroup = tillGroup;
		this.listenPort = listenPort; this.fixedTarget = target;
		keyStore = new LanGroupKeyStore(context);
		approvals = new LanApprovalStore(context);
	}

	/** Opens the beacon socket and starts sending and listening; a second call restarts. */
	public synchronized void start() throws IOException {
		stop();
		DatagramSocket opened = new DatagramSocket(null);
		try {
			opened.setReuseAddress(true); opened.setBroadcast(true);
			opened.bind(new InetSocketAddress(listenPort));
		} catch (IOException | RuntimeException failure) { opened.close(); throw failure; }
		socket = opened;
		executor = Executors.newScheduledThreadPool(2, runnable -> {
			Thread thread = new Thread(runnable, "megal-lan-presence"); thread.setDaemon(true); return thread;
		});
		executor.execute(() -> receiveLoop(opened));
		executor.scheduleWithFixedDelay(() -> sendBeacons(opened), 0, BEACON_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (socket != null) { socket.close(); socket = null; }
		if (executor != null) { executor.shutdownNow(); executor = null; }
		peers.clear();
	}

	/**
	 * Null until this till can take part: the attendance database must hold a LAN stream created
	 * on this till, and the group needs a provisioned key ring or an approved pairing.
	 */
	public LocalSyncIdentity localSyncIdentity() {
		String deviceId = LicenseManager.syncIdentity(context).machineHash;
		String[] stream = localStream();
		if (stream == null || !deviceId.equals(stream[0])) return null;
		String siteId = siteId(deviceId);
		if (siteId == null) return null;
		return new LocalSyncIdentity(siteId, tillGroup, deviceId, instanceId(), bootNonce, stream[1]);
	}

	/** True when Back Office has let this till share: a provisioned group key or an approved pairing. */
	public boolean sharingApproved() {
		return siteId(LicenseManager.syncIdentity(context).machineHash) != null;
	}

	/**
	 * The key ring for exchanges with a device: the group's ring for a listed peer when a group
	 * key is provisioned, otherwise the pairwise ring with the device's approved public key.
	 * Null when the device is not trusted.
	 */
	public LanSyncProtocol.KeyRing transportKeys(String deviceId) {
		LanSyncProtocol.KeyRing ring = keyStore.loadForGroup(tillGroup);
		if (ring != null) return live(deviceId) == null ? null : ring;
		try {
			String peerKey = approvals.peerKey(deviceId, tillGroup);
			return peerKey.isEmpty() ? null : approvals.pairing().ring(peerKey, tillGroup);
		} catch (GeneralSecurityException untrusted) { return null; }
	}

	/** True when the device is listed and its last beacon came from this address. */
	public boolean matchesPeerAddress(String deviceId, InetAddress address) {
		Peer peer = live(deviceId);
		return peer != null && address != null && peer.address.equals(address.getHostAddress());
	}

	/** Peers heard within the time to live, ordered by device id. */
	public List<Peer> snapshot() {
		List<Peer> list = new ArrayList<>();
		List<String> listed = directory.snapshot(SystemClock.elapsedRealtime());
		peers.keySet().retainAll(listed);
		for (String deviceId : listed) {
			Peer peer = peers.get(deviceId);
			if (peer != null) list.add(peer);
		}
		return Collections.unmodifiableList(list);
	}

	private Peer live(String deviceId) {
		if (deviceId == null || !directory.snapshot(SystemClock.elapsedRealtime()).contains(deviceId)) return null;
		return peers.get(deviceId);
	}

	/** The site of the provisioned ring for this group, the local pairing site when approved, or null. */
	private String siteId(String deviceId) {
		LanSyncProtocol.KeyRing ring = keyStore.loadForGroup(tillGroup);
		if (ring != null) return ring.siteId.matches("[A-Za-z0-9_-]{16,100}") ? ring.siteId : null;
		try {
			return approvals.selfApproved(deviceId, tillGroup, approvals.pairing().publicKey())
					? LanLocalPairing.SITE : null;
		} catch (GeneralSecurityException unavailable) { return null; }
	}

	/** Reads origin device and event generation from the attendance database, or null. */
	private String[] localStream() {
		File file = context.getDatabasePath("attendance.db");
		if (!file.exists()) return null;
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor cursor = db.rawQuery("SELECT k, v FROM lan_sync_meta WHERE k IN (?, ?)",
					 new String[] {"origin_device_id", "event_generation"})) {
			String origin = "", generation = "";
			while (cursor.moveToNext()) {
				if ("origin_device_id".equals(cursor.getString(0))) origin = cursor.getString(1);
				else generation = cursor.getString(1);
			}
			return origin == null || generation == null || origin.isEmpty() || generation.isEmpty()
					? null : new String[] {origin, generation};
		} catch (RuntimeException notReady) { return null; }
	}

	/** A random id kept for the life of this installation; it keys peers' cursors for this till. */
	private synchronized String instanceId() {
		SharedPreferences prefs = context.getSharedPreferences("lan_presence_v1", Context.MODE_PRIVATE);
		String id = prefs.getString("instance_id", "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("instance_id", id).commit();
		}
		return id;
	}

	private void sendBeacons(DatagramSocket out) {
		try {
			LocalSyncIdentity local = localSyncIdentity();
			if (local == null) return;
			for (Target target : targets()) {
				byte[] data = beacon(local, target.local.getHostAddress()).toString().getBytes(StandardCharsets.UTF_8);
				try { out.send(new DatagramPacket(data, data.length, target.destination)); }
				catch (IOException unreachable) { Log.w("MegalLAN", "Presence beacon not sent", unreachable); }
			}
		} catch (Exception failure) { Log.w("MegalLAN", "Presence beacon deferred", failure); }
	}

	/** Every up IPv4 network with a broadcast address, or the fixed loopback target. */
	private List<Target> targets() throws IOException {
		List<Target> list = new ArrayList<>();
		if (fixedTarget != null) {
			list.add(new Target(fixedTarget, InetAddress.getLoopbackAddress()));
			return list;
		}
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!network.isUp() || network.isLoopback()) continue;
			for (InterfaceAddress address : network.getInterfaceAddresses())
				if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null)
					list.add(new Target(new InetSocketAddress(address.getBroadcast(), listenPort), address.getAddress()));
		}
		return list;
	}

	/**
	 * The beacon names this till and the address it is sent from. session_id carries instance,
	 * boot nonce and event generation, so the group-key MAC or the pairing signature covers them too.
	 */
	private JSONObject beacon(LocalSyncIdentity local, String address) throws Exception {
		String nonce = randomText(), session = local.instanceId + ":" + local.bootNonce + ":" + local.eventGeneration;
		long timestamp = System.currentTimeMillis();
		LanLocalPairing pairing = approvals.pairing();
		JSONObject beacon = new JSONObject().put("protocol_version", 1).put("site_id", local.siteId)
				.put("till_group_number", local.tillGroup).put("device_id", local.deviceId)
				.put("public_key", pairing.publicKey()).put("address", address).put("nonce", nonce)
				.put("sync_port", LanSyncProtocol.SYNC_PORT).put("session_id", session)
				.put("timestamp_ms", timestamp)
				.put("capabilities", new JSONArray().put(LanSyncProtocol.CAPABILITY).put(LanGroupReplicaPolicy.CAPABILITY));
		LanSyncProtocol.KeyRing ring = keyStore.load(local.siteId, local.tillGroup);
		if (ring != null) {
			byte[] key = presenceKey(ring.current, local.siteId, local.tillGroup);
			return beacon.put("key_id", ring.current.keyId).put("mac_base64", Base64.getEncoder().encodeToString(
					LanSyncCrypto.hmacSha256(key, LanSyncCrypto.buildPresenceAuthenticatedData(local.siteId,
							local.tillGroup, local.deviceId, pairing.publicKey(), address, nonce,
							LanSyncProtocol.SYNC_PORT, session, timestamp))));
		}
		String email = LicenseManager.syncIdentity(context).email;
		beacon.getJSONArray("capabilities").put(LanLocalPairing.CAPABILITY);
		return beacon.put("key_id", LanLocalPairing.KEY_ID).put("email", email)
				.put("membership_certificate", approvals.ownCertificate())
				.put("signature_base64", pairing.sign(LanLocalPairing.beaconProof(local.siteId, local.tillGroup,
						local.deviceId, email, pairing.publicKey(), timestamp, nonce, address,
						LanSyncProtocol.SYNC_PORT, session)));
	}

	private static byte[] presenceKey(LanSyncProtocol.KeyMaterial material, String site, int group)
			throws GeneralSecurityException {
		byte[] raw = material.copyKey();
		try { return LanSyncCrypto.derivePresenceKey(raw, site, group, material.keyId); }
		finally { Arrays.fill(raw, (byte) 0); }
	}

	private void receiveLoop(DatagramSocket in) {
		byte[] buffer = new byte[MAX_BEACON_BYTES];
		while (!in.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try { in.receive(packet); }
			catch (IOException closed) { return; }
			try {
				heard(new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)),
						packet.getAddress());
			} catch (Exception invalid) { /* A malformed or unauthenticated beacon is ignored. */ }
		}
	}

	/**
	 * Lists the sender only when the beacon is for this site and group, fresh, sent from the
	 * address it names on a local subnet, and authenticated by the group key or the sender's
	 * approved pairing key.
	 */
	void heard(JSONObject beacon, InetAddress from) throws Exception {
		LocalSyncIdentity local = localSyncIdentity();
		if (local == null || beacon.getInt("protocol_version") != 1) return;
		String site = beacon.getString("site_id"), deviceId = beacon.getString("device_id");
		int group = beacon.getInt("till_group_number");
		String address = beacon.getString("address"), publicKey = beacon.getString("public_key");
		String nonce = beacon.getString("nonce"), session = beacon.getString("session_id"), keyId = beacon.getString("key_id");
		long timestamp = beacon.getLong("timestamp_ms");
		if (!local.siteId.equals(site) || local.tillGroup != group || local.deviceId.equals(deviceId)
				|| !address.equals(from.getHostAddress()) || !onLocalSubnet(from)
				|| Math.abs(System.currentTimeMillis() - timestamp) > LanSyncProtocol.PEER_TTL_MS) return;
		String[] parts = session.split(":", -1);
		if (parts.length != 3) return;
		LanSyncProtocol.KeyRing ring = keyStore.load(site, group);
		if (ring != null) {
			LanSyncProtocol.KeyMaterial material = ring.resolve(keyId);
			if (material == null || !LanSyncCrypto.constantTimeEquals(
					Base64.getDecoder().decode(beacon.getString("mac_base64")),
					LanSyncCrypto.hmacSha256(presenceKey(material, site, group),
							LanSyncCrypto.buildPresenceAuthenticatedData(site, group, deviceId, publicKey,
									address, nonce, beacon.getInt("sync_port"), session, timestamp)))) return;
		} else {
			JSONObject certificate = beacon.optJSONObject("membership_certificate");
			if (certificate != null) approvals.acceptPeerCertificate(deviceId, group, publicKey, certificate);
			String approvedKey = approvals.peerKey(deviceId, group);
			if (approvedKey.isEmpty() || !approvedKey.equals(publicKey)
					|| !LicenseManager.syncIdentity(context).email.equalsIgnoreCase(beacon.getString("email"))
					|| !LanLocalPairing.verify(approvedKey, LanLocalPairing.beaconProof(site, group, deviceId,
							beacon.getString("email"), publicKey, timestamp, nonce, address, beacon.getInt("sync_port"), session),
							beacon.getString("signature_base64"))) return;
		}
		List<String> capabilities = new ArrayList<>();
		JSONArray advertised = beacon.getJSONArray("capabilities");
		for (int index = 0; index < advertised.length(); index++) capabilities.add(advertised.getString(index));
		directory.observe(deviceId, SystemClock.elapsedRealtime());
		peers.put(deviceId, new Peer(address, new PeerSyncIdentity(deviceId, site, group, keyId,
				parts[0], parts[1], parts[2], beacon.getInt("sync_port")), capabilities));
	}

	/** True when the address shares the network of one of this device's IPv4 addresses. */
	private static boolean onLocalSubnet(InetAddress peer) throws IOException {
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress address : network.getInterfaceAddresses())
				if (LanLocalPairing.sameSubnet(address.getAddress().getAddress(), peer.getAddress(),
						address.getNetworkPrefixLength())) return true;
		return false;
	}

	private String randomText() {
		byte[] bytes = new byte[16]; random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
