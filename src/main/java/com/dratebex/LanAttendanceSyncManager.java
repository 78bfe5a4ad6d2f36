/*
 * Runs an encrypted two-way exchange of attendance shift events and group order replicas between
 * tills that share a site and till group, over a small HTTP/1.1 dialect on plain TCP. start
 * captures the local sync identity, then runs a server thread that answers one POST per connection
 * and a scheduled thread that sends local events to each capable peer and applies that peer's
 * reply. Each direction seals the JSON body with a per-peer transport key and binds every routing
 * field as associated data. A lifecycle token taken at start lets each loop and queued task notice
 * a later stop or restart and quit. Order lookups and handovers run on a separate single thread
 * and report back on the main looper.
 */
package com.dratebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dratebex.data.MegalDbManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted reciprocal attendance exchange with peers on the local network. */
public final class LanAttendanceSyncManager {
	/**
	 * Receives the outcome of an order lookup. replica is null when nothing was found or the
	 * lookup failed, and unavailableMessage is empty unless there is text to show.
	 */
	public interface GroupOrderCallback { void complete(JSONObject replica, String unavailableMessage, boolean systemUnavailable); }
	/**
	 * Caps events per request and per response, header and body sizes in bytes, and the socket
	 * connect and read timeouts in milliseconds.
	 */
	private static final int MAX_EVENTS = 100, MAX_HTTP_BODY_BYTES = 256 * 1024,
			MAX_HTTP_HEADER_BYTES = 16 * 1024, CONNECT_TIMEOUT_MS = 1_500, IO_TIMEOUT_MS = 5_000;
	/**
	 * Delay from the end of one scheduled exchange pass to the start of the next.
	 */
	private static final long EXCHANGE_INTERVAL_MS = 2_000L;
	private final MegalDbManager db;
	private final LanPeerPresenceManager presence;
	private final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Incremented by every start and stop. Tasks capture its value as a token and isCurrent
	 * compares it, so work queued under an earlier run stops instead of acting under a newer
	 * identity.
	 */
	private final AtomicLong lifecycle = new AtomicLong();
	/**
	 * Outgoing request_seq counter. It is reset to zero on start and stop, so the first request of
	 * a run carries 1.
	 */
	private final AtomicLong requestSequence = new AtomicLong();
	private final Object serverLock = new Object();
	/**
	 * Kept in a field so register and unregister on GroupChangeBus receive the same instance.
	 */
	private final Runnable changeWakeup = this::operationsChanged;
	/**
	 * True while an early exchange pass is scheduled, so a burst of change notifications collapses
	 * into one pass.
	 */
	private final AtomicBoolean immediateQueued = new AtomicBoolean();
	private volatile boolean running;
	/**
	 * Snapshot that worker threads read without locking; it is null whenever the manager is
	 * stopped.
	 */
	private volatile LanPeerPresenceManager.LocalSyncIdentity localIdentity;
	/**
	 * Guarded by this instance's monitor and replaced on every start.
	 */
	private ScheduledExecutorService serverExecutor, exchangeExecutor;
	/**
	 * Guarded by serverLock, because the server thread opens it while stop closes it from another
	 * thread.
	 */
	private ServerSocket serverSocket;
	/**
	 * Last group replica cursor each peer reported, keyed by scope, a colon and the peer device
	 * id. It is used to build the packet sent to that peer on the next exchange.
	 */
	private final ConcurrentHashMap<String, JSONObject> replicaAfter = new ConcurrentHashMap<>();
	/**
	 * Created once and never replaced by start or stop, so lookups queued across a restart still
	 * run and then see a stale token.
	 */
	private final ExecutorService handoverExecutor = Executors.newSingleThreadExecutor(threadFactory("megal-order-handover"));

	public LanAttendanceSyncManager(Context context, MegalDbManager db,
			LanPeerPresenceManager presence) {
		this.db = db; this.presence = presence;
	}

	/**
	 * Called through GroupChangeBus when local group operations change. It schedules one extra
	 * exchange pass 150 ms later, so peers see the change before the next fixed-delay pass. The
	 * flag is cleared when the pass begins, so a change arriving during the pass queues another
	 * one. If the executor has already shut down, the schedule is rejected and the flag is reset,
	 * so later calls are not blocked forever.
	 */
	public void operationsChanged() {
		ScheduledExecutorService executor = exchangeExecutor; long token = lifecycle.get();
		if (!running || executor == null || !immediateQueued.compareAndSet(false, true)) return;
		try { executor.schedule(() -> { immediateQueued.set(false); exchangeAllPeers(token); }, 150, TimeUnit.MILLISECONDS); }
		catch (RejectedExecutionException ignored) { immediateQueued.set(false); }
	}

	/**
	 * Always stops any current run first. It refuses to start when presence has no local identity,
	 * or when the database stream does not match that identity's site, till group and event
	 * generation. On success it bumps the lifecycle so older tasks hold a stale token, launches
	 * the server loop and a fixed-delay exchange that first runs after 300 ms, and subscribes to
	 * group changes.
	 */
	public synchronized boolean start() {
		stopLocked();
		LanPeerPresenceManager.LocalSyncIdentity identity = presence.localSyncIdentity();
		if (identity == null) return false;
		if (!db.lanAttendanceStreamMatches(identity.siteId, identity.tillGroup,
				identity.eventGeneration)) return false;
		localIdentity = identity; running = true;
		requestSequence.set(0); long token = lifecycle.incrementAndGet();
		serverExecutor = Executors.newSingleThreadScheduledExecutor(
				threadFactory("megal-lan-attendance-server"));
		exchangeExecutor = Executors.newSingleThreadScheduledExecutor(
				threadFactory("megal-lan-attendance-exchange"));
		serverExecutor.execute(() -> serverLoop(token));
		exchangeExecutor.scheduleWithFixedDelay(() -> exchangeAllPeers(token),
				300, EXCHANGE_INTERVAL_MS, TimeUnit.MILLISECONDS);
		GroupChangeBus.register(changeWakeup);
		return true;
	}

	/**
	 * Looks up the clerk's group order only in the local replica store, without contacting peers
	 * or claiming it. The result is dropped if the run changed during the lookup. Failures are
	 * logged and reported as null. The callback always gets an empty message.
	 */
	public void findClerkOrder(int clerkUserNumber, GroupOrderCallback callback) {
		LanPeerPresenceManager.LocalSyncIdentity identity = localIdentity; long token = lifecycle.get();
		handoverExecutor.execute(() -> {
			JSONObject replica = null;
			try {
				if (identity != null && isCurrent(token) && presence.sharingApproved())
					replica = db.groupOrderForClerk(LanGroupReplicaPolicy.scope(
							identity.siteId, identity.tillGroup), clerkUserNumber);
			} catch (Exception deferred) {
				Log.w("MegalLAN", "Local clerk lookup deferred", deferred);
			}
			JSONObject found = isCurrent(token) ? replica : null;
			new Handler(Looper.getMainLooper()).post(() -> callback.complete(found, "", true));
		});
	}

	public void requestClerkOrder(int clerkUserNumber, GroupOrderCallback callback) {
		requestGroupOrder(clerkUserNumber, null, callback);
	}

	public void requestTableOrder(int clerkUserNumber, String tableKey,
			GroupOrderCallback callback) { requestGroupOrder(clerkUserNumber, tableKey, callback); }

	/**
	 * Finds the order by clerk when tableKey is null, or by table key otherwise, after a fresh
	 * exchange pass. If another till owns the order, this till claims it. Refusals before queuing
	 * call back at once on the caller's thread, while the queued path posts to the main looper.
	 * Any thrown message becomes the unavailable message. A missing replica gives a null result
	 * with an empty message.
	 */
	private void requestGroupOrder(int clerkUserNumber, String tableKey, GroupOrderCallback callback) {
		LanPeerPresenceManager.LocalSyncIdentity identity = localIdentity;
		if (identity == null || !running) {
			callback.complete(null, "Local network sharing is starting. Check the till group and try again shortly.", true);
			return;
		}
		if (!presence.sharingApproved()) {
			callback.complete(null, "LAN sharing needs Back Office approval for this licensed till. Your local bills remain available.", true);
			return;
		}
		long token = lifecycle.get();
		handoverExecutor.execute(() -> {
			JSONObject claimed = null; String message = "";
			try {
				// Exchanging first means the lookup sees replica copies at least as fresh as the
				// last scheduled pass.
				exchangeAllPeers(token);
				String scope = LanGroupReplicaPolicy.scope(identity.siteId, identity.tillGroup);
				JSONObject replica = tableKey == null
						? db.groupOrderForClerk(scope, clerkUserNumber)
						: db.groupReplicas().get(scope, "ORDER", tableKey);
				if (replica != null) {
					String orderKey = replica.getString("entity_key");
					// An order already owned by this device skips the handover and goes straight
					// to the claim result.
					if (!identity.deviceId.equals(replica.getString("owner"))) {
						// Only an order stored away on its owning till can move; an open one is
						// refused at once.
						if (!"STORED".equals(replica.getString("state")))
							throw new IllegalStateException("Your order is still open on another till. Sign off there before reopening it here.");
						JSONObject order = replica.getJSONObject("payload");
						JSONObject bill = order.optJSONObject("bill");
						// An online order whose payload has no kitchen_dispatch array is refused,
						// so its dispatch history is not lost in the move.
						if (bill != null && !bill.optString("online_order_key").isEmpty()
								&& order.optJSONArray("kitchen_dispatch") == null)
							throw new IllegalStateException("Update the original till before transferring this online order so its kitchen printing history is preserved.");
						// A random command key identifies this claim, so its outcome record can be
						// looked up later. The command carries the revision seen here and the
						// owning device as its target.
						String commandKey = UUID.randomUUID().toString();
						JSONObject command = new JSONObject().put("action", "CLAIM_ORDER")
								.put("order_key", orderKey)
								.put("kitchen_dispatch_version", 1)
								.put("revision", replica.getLong("revision"))
								.put("target_device", replica.getString("owner"))
								.put("clerk_user_number", clerkUserNumber)
								.put("selection", tableKey == null ? "CLERK" : "TABLE");
						// Stored locally as PENDING. It reaches the owning till through the group
						// replica exchange.
						db.groupReplicas().putLocal(scope, "COMMAND", commandKey,
								identity.deviceId, identity.deviceId, "PENDING", command);
						// Each round runs an exchange pass, then succeeds once the order replica
						// names this device as owner. It fails early if the command record comes
						// back COMPLETE with ok false. With 300 ms pauses there are at most about
						// 116 rounds, and fewer because each pass also takes time.
						long started = SystemClock.elapsedRealtime();
						// Wait up to 35 seconds for the owning till to hand the order over.
						while (isCurrent(token)
								&& SystemClock.elapsedRealtime() - started < 35_000L) {
							exchangeAllPeers(token);
							JSONObject current = db.groupReplicas().get(scope, "ORDER", orderKey);
							if (current != null && identity.deviceId.equals(
									current.optString("owner"))) {
								replica = current; break;
							}
							JSONObject outcome = db.groupReplicas().get(scope, "COMMAND", commandKey);
							if (outcome != null && "COMPLETE".equals(outcome.optString("state"))
									&& !outcome.getJSONObject("payload").optBoolean("ok"))
								throw new IllegalStateException(outcome.getJSONObject("payload")
										.optString("message", "The order handover was not accepted."));
							// An interrupt here ends the wait through the catch below, which
							// reports the fallback text when the exception carries no message.
							Thread.sleep(300);
						}
					}
					// After the loop, the run changed, the time ran out, or ownership moved; these
					// two checks separate the first two cases from success.
					if (!isCurrent(token))
						throw new IllegalStateException("The till group changed during handover. Sign in again.");
					if (!identity.deviceId.equals(replica.optString("owner")))
						throw new IllegalStateException("The original till has not confirmed handover yet. The order is safely saved; check the original till is connected before trying again.");
					// The result names where the claimed replica lives, not the order payload
					// itself.
					claimed = new JSONObject()
							.put("_group_scope", scope)
							.put("_group_key", replica.getString("entity_key"))
							.put("_group_device", identity.deviceId);
				}
			} catch (Exception failure) { message = failure.getMessage() == null ? "The local order could not be reopened." : failure.getMessage(); }
			// Effectively final copies, so the posted lambda can capture them.
			JSONObject found = claimed;
			String unavailableMessage = message;
			new Handler(Looper.getMainLooper()).post(() ->
					callback.complete(found, unavailableMessage, true));
		});
	}

	public synchronized boolean restart() { return start(); }

	public synchronized void stop() { stopLocked(); }

	/** Stops local network work and waits for it to finish; must run off the main thread. */
	public void stopAndAwaitBackup() throws Exception {
		// The waits below can take up to thirty seconds in total, so a call from the main looper
		// is refused.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Backup barrier must run off the screen thread.");
		ScheduledExecutorService server, exchange;
		// The executors are read and stopped under the monitor, then awaited outside it, so start
		// and stop on other threads are not blocked during the wait.
		synchronized (this) { server = serverExecutor; exchange = exchangeExecutor; stopLocked(); }
		if (server != null && !server.awaitTermination(10, TimeUnit.SECONDS))
			throw new IOException("Local network work is still finishing. Retry the backup.");
		if (exchange != null && !exchange.awaitTermination(10, TimeUnit.SECONDS))
			throw new IOException("Local network exchange is still finishing. Retry the backup.");
		// The handover executor runs one task at a time in order, so this empty task completes
		// only after every earlier handover has finished. It throws after 10 seconds.
		handoverExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	/**
	 * Callers hold this instance's monitor. Bumping the lifecycle invalidates every token already
	 * handed out. Closing the socket breaks a blocked accept, and shutdownNow interrupts running
	 * passes and drops pending ones. The handover executor is left running.
	 */
	private void stopLocked() {
		GroupChangeBus.unregister(changeWakeup);
		running = false; lifecycle.incrementAndGet();
		closeServerSocket();
		if (serverExecutor != null) { serverExecutor.shutdownNow(); serverExecutor = null; }
		if (exchangeExecutor != null) { exchangeExecutor.shutdownNow(); exchangeExecutor = null; }
		immediateQueued.set(false);
		localIdentity = null; requestSequence.set(0);
	}

	private boolean isCurrent(long token) { return running && lifecycle.get() == token; }

	/**
	 * Accepts one connection at a time and serves exactly one request on it before closing it. If
	 * binding fails, it waits a second and retries. A SocketException from the listening socket,
	 * which closing it on stop produces, discards that socket so the next round binds a fresh one
	 * while the token is still current; one from a client that reset its own connection does not.
	 */
	private void serverLoop(long token) {
		while (isCurrent(token) && !Thread.currentThread().isInterrupted()) {
			ServerSocket socket = ensureServerSocket(token);
			if (socket == null) { quietWait(token); continue; }
			try (Socket client = socket.accept()) {
				// The read timeout bounds each blocking read, so a silent client holds the only
				// server thread for at most five seconds per read.
				client.setSoTimeout(IO_TIMEOUT_MS); client.setTcpNoDelay(true);
				handleInbound(client, token);
			} catch (SocketException closedOnStop) {
				if (socket.isClosed()) discardServerSocket(socket);
			} catch (IOException | RuntimeException ignored) { }
		}
	}

	/**
	 * Reuses the open socket, or binds a new one on all local addresses with a backlog of 16. The
	 * token is checked again after binding, because stop may have run in between and would not
	 * close a socket stored afterwards. Binding failures return null so the loop retries.
	 */
	private ServerSocket ensureServerSocket(long token) {
		if (!isCurrent(token)) return null;
		synchronized (serverLock) {
			if (serverSocket != null && !serverSocket.isClosed()) return serverSocket;
			ServerSocket socket = null;
			try {
				socket = new ServerSocket();
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(LanSyncProtocol.SYNC_PORT), 16);
				if (!isCurrent(token)) { socket.close(); return null; }
				serverSocket = socket; return serverSocket;
			} catch (IOException | RuntimeException occupiedOrBlocked) {
				if (socket != null) try { socket.close(); } catch (IOException ignored) { }
				return null;
			}
		}
	}

	/**
	 * Closes and clears the socket only while it is still the current one, so an older failure
	 * cannot close a socket a newer round opened.
	 */
	private void discardServerSocket(ServerSocket old) {
		synchronized (serverLock) {
			if (serverSocket == old) {
				try { serverSocket.close(); } catch (IOException ignored) { }
				serverSocket = null;
			}
		}
	}

	private void closeServerSocket() {
		synchronized (serverLock) {
			if (serverSocket == null) return;
			try { serverSocket.close(); } catch (IOException ignored) { }
			serverSocket = null;
		}
	}

	/**
	 * Malformed HTTP gets the parser's status, a stopped run gets 503, protocol failures get their
	 * own status, and any other failure, such as bad JSON, gets 422. Every error reply has an
	 * empty body.
	 */
	private void handleInbound(Socket socket, long token) throws IOException {
		HttpMessage request;
		try { request = readHttpMessage(socket.getInputStream(), true); }
		catch (HttpFailure failure) {
			writeHttpResponse(socket.getOutputStream(), failure.status, new byte[0]); return;
		}
		if (!isCurrent(token)) { writeHttpResponse(socket.getOutputStream(), 503, new byte[0]); return; }
		try {
			byte[] body = processInboundEnvelope(request.body, socket.getInetAddress());
			writeHttpResponse(socket.getOutputStream(), 200, body);
		} catch (ProtocolFailure failure) {
			writeHttpResponse(socket.getOutputStream(), failure.status, new byte[0]);
		} catch (Exception ignored) {
			writeHttpResponse(socket.getOutputStream(), 422, new byte[0]);
		}
	}

	/**
	 * Before any decryption, the sender must have transport keys, the connection must come from
	 * the address presence lists for it, and the route must name this receiver. Decryption must
	 * succeed before the replay record is written. Then the peer's events are applied, local
	 * events past the peer's cursor are returned, and notes and group replicas are exchanged. The
	 * reply is sealed with the same transport key under RESPONSE associated data.
	 */
	private byte[] processInboundEnvelope(byte[] envelopeBytes, InetAddress socketAddress)
			throws JSONException, GeneralSecurityException, ProtocolFailure {
		LanPeerPresenceManager.LocalSyncIdentity local = localIdentity;
		if (local == null || !db.lanAttendanceStreamMatches(local.siteId, local.tillGroup,
				local.eventGeneration)) throw new ProtocolFailure(503);
		JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
		LanSyncProtocol.Route route = parseRoute(envelope);
		LanSyncProtocol.KeyRing keyRing = presence.transportKeys(route.senderDeviceId);
		if (keyRing == null || !presence.matchesPeerAddress(route.senderDeviceId, socketAddress))
			throw new ProtocolFailure(401);
		if (requiredInt(envelope, "protocol_version") != 1 || !route.matchesReceiver(
				local.siteId, local.tillGroup, local.deviceId, local.bootNonce, keyRing)) throw new ProtocolFailure(401);
		// The raw key copy is zeroed as soon as the transport key is derived, even if derivation
		// throws. An unknown key id ends as 401.
		LanSyncProtocol.KeyMaterial material = keyRing.resolve(route.keyId);
		byte[] rawKey = material == null ? null : material.copyKey();
		byte[] transportKey = null;
		if (rawKey != null) {
			try {
				transportKey = LanSyncCrypto.deriveTransportKey(
						rawKey, route.siteId, route.tillGroup, route.keyId);
			} finally { Arrays.fill(rawKey, (byte) 0); }
		}
		if (transportKey == null) throw new ProtocolFailure(401);
		try {
			// The associated data binds the method, the path and every route field, so a body
			// moved to another route, or replayed as a response, fails authentication.
			byte[] aad = aad("POST", route);
			byte[] plaintext;
			try {
				plaintext = LanSyncCrypto.decrypt(transportKey,
						decodeBase64(envelope, "nonce_base64", LanSyncCrypto.NONCE_BYTES), aad,
						decodeBase64(envelope, "ciphertext_base64", -1),
						decodeBase64(envelope, "tag_base64", LanSyncCrypto.TAG_BYTES));
			} catch (GeneralSecurityException tampered) { throw new ProtocolFailure(401); }
			// The digest covers the whole envelope. The database returns -1 for a rejected sender,
			// boot nonce, sequence and digest combination, which is answered with 409.
			String digest = hex(MessageDigest.getInstance("SHA-256").digest(envelopeBytes));
			if (db.registerLanReplayForStream(local.siteId, local.tillGroup,
					local.eventGeneration, route.senderInstanceId, route.senderBootNonce,
					route.requestSequence, digest) == -1) throw new ProtocolFailure(409);
			JSONObject request;
			try { request = new JSONObject(new String(
					plaintext, StandardCharsets.UTF_8)); }
			finally { Arrays.fill(plaintext, (byte) 0); }
			// The peer may ask for between 1 and 100 events.
			int limit = request.getInt("limit");
			if (limit < 1 || limit > MAX_EVENTS) throw new ProtocolFailure(422);
			JSONObject after = request.getJSONObject("after");
			// A null event_generation becomes an empty string, meaning the peer holds no cursor
			// into this device's events yet.
			String afterGeneration = nullableText(after, "event_generation", 100);
			long afterSequence = requiredNonNegativeLong(after, "event_seq");
			List<LanAttendanceEvent> events = parseEvents(request.getJSONArray("events"),
					route.senderDeviceId, route.senderEventGeneration, route.tillGroup);
			long applied = db.applyLanAttendanceEventsForStream(local.siteId, local.tillGroup,
					local.eventGeneration, route.senderDeviceId, route.senderEventGeneration,
					events);
			List<LanAttendanceEvent> newer = db.loadLocalLanAttendanceEventsForStream(
					local.siteId, local.tillGroup, local.eventGeneration,
					afterGeneration, afterSequence, limit);
			long localLatest = db.lanLatestLocalEventSequence();
			// If the peer's cursor is in the current local generation and nothing newer exists,
			// the reply echoes the peer's sequence; in any other generation it starts at 0. For
			// example, cursor 40 with events 41 to 45 returned gives 45, and with a local latest
			// of 60 has_more is true.
			long returnedThrough = local.eventGeneration.equals(afterGeneration) ? afterSequence : 0;
			if (!newer.isEmpty()) returnedThrough = newer.get(newer.size() - 1).eventSequence;
			// Incoming notes are merged first. The full local set is returned only when the
			// request carried the key.
			db.mergeDojoTerminalNotes(request.optJSONArray("dojo_terminal_notes"));
			JSONObject responseObject = new JSONObject();
			if (request.has("dojo_terminal_notes"))
				responseObject.put("dojo_terminal_notes",
						db.loadDojoTerminalNotesForLan());
			JSONObject groupOut = request.optJSONObject("group_operations");
			if (groupOut != null)
				responseObject.put("group_operations", exchangeOperations(local,
						route.senderDeviceId, groupOut));
			responseObject.put("ok", true);
			// Tells the sender how far its events were applied. The sender stores this as
			// localAckedThroughSequence.
			responseObject.put("ack", new JSONObject()
					.put("event_generation", route.senderEventGeneration)
					.put("through_event_seq", applied));
			responseObject.put("events", eventsJson(newer));
			responseObject.put("cursor", new JSONObject()
					.put("event_generation", local.eventGeneration)
				.put("through_event_seq", returnedThrough)
					.put("has_more", localLatest > returnedThrough));
			responseObject.put("server_time", Instant.now().toString());
			// The reply route swaps sender and receiver and echoes the request sequence and key
			// id, which applyOutboundResponse checks field by field.
			LanSyncProtocol.Route responseRoute = new LanSyncProtocol.Route(local.siteId,
					local.tillGroup, local.deviceId, local.instanceId, local.bootNonce,
					local.eventGeneration, route.senderDeviceId, route.senderBootNonce,
					route.requestSequence, route.keyId);
			byte[] responseAad = aad("RESPONSE", responseRoute);
			return envelopeJson(responseRoute, LanSyncCrypto.encrypt(transportKey, randomNonce(),
					responseAad, responseObject.toString().getBytes(StandardCharsets.UTF_8)))
					.toString().getBytes(StandardCharsets.UTF_8);
		} finally { Arrays.fill(transportKey, (byte) 0); }
	}

	/**
	 * Called by the scheduled pass, early passes and the handover thread. It first refreshes local
	 * group operations, processes handover commands and applies operational copies, so outgoing
	 * packets include them. A failure there is logged and the exchange continues. Peers are then
	 * visited in turn, skipping those that are not capable or have no address, and the pass stops
	 * as soon as the token goes stale.
	 */
	private void exchangeAllPeers(long token) {
		if (!isCurrent(token)) return;
		LanPeerPresenceManager.LocalSyncIdentity localSnapshot = localIdentity;
		if (localSnapshot != null) {
			try {
				db.captureGroupOperationsInBackground(localSnapshot.siteId,
						localSnapshot.tillGroup, localSnapshot.deviceId);
				db.processGroupHandoverCommands(localSnapshot.siteId,
						localSnapshot.tillGroup, localSnapshot.deviceId);
				db.applyGroupOperationalCopies(localSnapshot.siteId,
						localSnapshot.tillGroup, localSnapshot.deviceId);
			} catch (Exception failure) { Log.w("MegalLAN", "Operational snapshot deferred", failure); }
		}
		List<LanPeerPresenceManager.Peer> peers = presence.snapshot();
		for (LanPeerPresenceManager.Peer peer : peers) {
			if (!isCurrent(token)) return;
			if (!peer.isLanAttendanceCapable() || peer.getAddress().isEmpty()) continue;
			try { exchangePeer(peer, token); }
			catch (Exception ignored) { /* The peer is retried on the next scheduled pass. */ }
		}
	}

	/**
	 * Returns silently unless the peer advertises an identity, has keys and shares the site and
	 * till group, and the local stream still matches. The request carries a cursor from the stored
	 * sync state, up to 50 local events past what the peer acknowledged, notes and group
	 * operations. The reply is applied only on status 200.
	 */
	private void exchangePeer(LanPeerPresenceManager.Peer peer, long token) throws Exception {
		LanPeerPresenceManager.LocalSyncIdentity local = localIdentity;
		LanPeerPresenceManager.PeerSyncIdentity peerIdentity = peer.getSyncIdentity();
		LanSyncProtocol.KeyRing keyRing = peerIdentity == null ? null
				: presence.transportKeys(peerIdentity.deviceId);
		if (local == null || peerIdentity == null || keyRing == null
				|| !local.siteId.equals(peerIdentity.siteId)
				|| local.tillGroup != peerIdentity.tillGroup
				|| !db.lanAttendanceStreamMatches(local.siteId, local.tillGroup,
						local.eventGeneration)) return;
		LanSyncProtocol.KeyMaterial material = keyRing.resolve(peerIdentity.keyId);
		if (material == null) return;
		MegalDbManager.LanPeerSyncState state = db.loadLanPeerSyncState(peerIdentity.instanceId);
		// For example, if the stored peer generation is "g1" with receipt through 30 and the peer
		// now advertises "g2", the generation becomes empty and the cursor 0, so the peer sends
		// from its start.
		String generation = peerIdentity.eventGeneration.equals(state.peerEventGeneration)
				? state.peerEventGeneration : "";
		long afterSequence = generation.isEmpty() ? 0 : state.receivedThroughSequence;
		// When the local generation changed since the last acknowledgement, sending restarts from
		// 0 for the current generation.
		long ackedThrough = local.eventGeneration.equals(state.localAckedGeneration)
				? state.localAckedThroughSequence : 0;
		List<LanAttendanceEvent> localEvents = db.loadLocalLanAttendanceEventsForStream(
				local.siteId, local.tillGroup, local.eventGeneration, local.eventGeneration,
				ackedThrough, 50);
		JSONObject request = new JSONObject();
		request.put("after", new JSONObject()
				.put("event_generation", generation.isEmpty() ? JSONObject.NULL : generation)
				.put("event_seq", afterSequence));
		request.put("events", eventsJson(localEvents));
		request.put("dojo_terminal_notes", db.loadDojoTerminalNotesForLan());
		request.put("limit", 50);
		// A failure here drops only the group part; the attendance exchange still goes ahead.
		try {
			String group = LanGroupReplicaPolicy.scope(local.siteId, local.tillGroup);
			String replicaPeer = peerIdentity.deviceId;
			// The packet is built from the cursor this peer last reported back, or from an empty
			// cursor when none is known.
			JSONObject after = replicaAfter.get(group + ":" + replicaPeer);
			request.put("group_operations", new JSONObject().put("version", 1)
					.put("after", db.groupReplicas().cursor(group, replicaPeer))
					.put("packet", db.groupReplicas().packet(group,
							after == null ? new JSONObject() : after))
					.put("priority", db.groupReplicas().priorityRecords(group)));
		} catch (Exception failure) { Log.w("MegalLAN", "Operational replication request deferred", failure); }
		// Wrapping past Long.MAX_VALUE would give a non-positive value, which receivers reject, so
		// the counter restarts at 1.
		long sequence = requestSequence.incrementAndGet();
		if (sequence <= 0) { sequence = 1; requestSequence.set(sequence); }
		LanSyncProtocol.Route route = new LanSyncProtocol.Route(local.siteId, local.tillGroup,
				local.deviceId, local.instanceId, local.bootNonce, local.eventGeneration,
				peerIdentity.deviceId, peerIdentity.bootNonce, sequence, peerIdentity.keyId);
		byte[] rawKey = material.copyKey();
		byte[] transportKey = null;
		try {
			transportKey = LanSyncCrypto.deriveTransportKey(
					rawKey, route.siteId, route.tillGroup, route.keyId);
			byte[] envelope = envelopeJson(route, LanSyncCrypto.encrypt(
					transportKey, randomNonce(), aad("POST", route),
					request.toString().getBytes(StandardCharsets.UTF_8))).toString()
					.getBytes(StandardCharsets.UTF_8);
			// An envelope over the receiver's body limit is not sent, and nothing is sent once the
			// run has changed.
			if (envelope.length > MAX_HTTP_BODY_BYTES || !isCurrent(token)) return;
			HttpMessage response = sendHttp(peer.getAddress(), peerIdentity.syncPort, envelope);
			// Any other status leaves the stored sync state unchanged, so the same cursors are
			// used next time.
			if (response.status != 200) return;
			applyOutboundResponse(response.body, route, peerIdentity, local, keyRing,
					transportKey, state);
		} finally {
			Arrays.fill(rawKey, (byte) 0);
			if (transportKey != null) Arrays.fill(transportKey, (byte) 0);
		}
	}

	/**
	 * Checks that the reply route mirrors the sent one, for this peer's exact instance, boot and
	 * generation, the same request sequence and a key still in the ring, before decrypting with
	 * the same transport key. The sync state is saved last, so a failure anywhere earlier keeps
	 * the previous cursors.
	 */
	private void applyOutboundResponse(byte[] envelopeBytes, LanSyncProtocol.Route sentRoute,
			LanPeerPresenceManager.PeerSyncIdentity peer,
			LanPeerPresenceManager.LocalSyncIdentity local, LanSyncProtocol.KeyRing keyRing,
			byte[] transportKey, MegalDbManager.LanPeerSyncState state) throws Exception {
		JSONObject envelope = new JSONObject(new String(
				envelopeBytes, StandardCharsets.UTF_8));
		LanSyncProtocol.Route route = parseRoute(envelope);
		if (requiredInt(envelope, "protocol_version") != 1
				|| !db.lanAttendanceStreamMatches(local.siteId, local.tillGroup,
						local.eventGeneration)
				|| !local.siteId.equals(route.siteId)
				|| local.tillGroup != route.tillGroup
				|| !peer.deviceId.equals(route.senderDeviceId)
				|| !peer.instanceId.equals(route.senderInstanceId)
				|| !peer.bootNonce.equals(route.senderBootNonce)
				|| !peer.eventGeneration.equals(route.senderEventGeneration)
				|| !local.deviceId.equals(route.receiverDeviceId)
				|| !local.bootNonce.equals(route.receiverBootNonce)
				|| sentRoute.requestSequence != route.requestSequence
				|| !sentRoute.keyId.equals(route.keyId)
				|| keyRing.resolve(route.keyId) == null) {
			throw new GeneralSecurityException("LAN response identity mismatch.");
		}
		byte[] plaintext = LanSyncCrypto.decrypt(transportKey,
				decodeBase64(envelope, "nonce_base64", LanSyncCrypto.NONCE_BYTES),
				aad("RESPONSE", route),
				decodeBase64(envelope, "ciphertext_base64", -1),
				decodeBase64(envelope, "tag_base64", LanSyncCrypto.TAG_BYTES));
		JSONObject response;
		try { response = new JSONObject(new String(plaintext, StandardCharsets.UTF_8)); }
		finally { Arrays.fill(plaintext, (byte) 0); }
		if (!response.getBoolean("ok")) throw new JSONException("LAN exchange was not accepted.");
		JSONObject ack = response.getJSONObject("ack");
		String ackGeneration = requiredText(ack, "event_generation", 100);
		long ackSequence = requiredNonNegativeLong(ack, "through_event_seq");
		// The acknowledgement must name the local generation and cannot pass the latest local
		// sequence.
		if (!local.eventGeneration.equals(ackGeneration)
				|| ackSequence > db.lanLatestLocalEventSequence())
			throw new JSONException("Invalid LAN acknowledgement.");
		List<LanAttendanceEvent> received = parseEvents(response.getJSONArray("events"),
				peer.deviceId, peer.eventGeneration, local.tillGroup);
		long applied = db.applyLanAttendanceEventsForStream(local.siteId, local.tillGroup,
				local.eventGeneration, peer.deviceId, peer.eventGeneration, received);
		JSONObject cursor = response.getJSONObject("cursor");
		String cursorGeneration = requiredText(cursor, "event_generation", 100);
		if (!peer.eventGeneration.equals(cursorGeneration))
			throw new JSONException("LAN cursor generation mismatch.");
		long cursorSequence = requiredNonNegativeLong(cursor, "through_event_seq");
		// Receipt is never recorded beyond what the peer's cursor says it sent. For example, 48
		// applied with a cursor through 45 records 45.
		applied = Math.min(applied, cursorSequence);
		boolean sameGeneration = peer.eventGeneration.equals(state.peerEventGeneration);
		boolean sameLocalGeneration = local.eventGeneration.equals(state.localAckedGeneration);
		state.peerInstanceId = peer.instanceId;
		state.peerDeviceId = peer.deviceId;
		state.peerBootNonce = peer.bootNonce;
		state.peerEventGeneration = peer.eventGeneration;
		// Within one generation progress never moves back; after a change the new value replaces
		// the old. For example, stored 40 and applied 35 keeps 40, but under a new generation it
		// becomes 35.
		state.receivedThroughSequence = sameGeneration
				? Math.max(state.receivedThroughSequence, applied) : applied;
		state.localAckedGeneration = local.eventGeneration;
		state.localAckedThroughSequence = sameLocalGeneration
				? Math.max(state.localAckedThroughSequence, ackSequence) : ackSequence;
		db.mergeDojoTerminalNotes(response.optJSONArray("dojo_terminal_notes"));
		JSONObject groupIn = response.optJSONObject("group_operations");
		// The reply packet is absorbed, and the returned body is discarded because nothing more
		// goes back to the peer.
		if (groupIn != null) exchangeOperations(local, peer.deviceId, groupIn);
		db.recordLanPeerSyncStateForStream(local.siteId, local.tillGroup,
				local.eventGeneration, state);
	}

	/**
	 * Used on both sides of an exchange. It stores the peer's cursor for the next outgoing packet,
	 * applies priority records and the packet, and returns this side's cursor, a packet past the
	 * peer's cursor, and priority records. A wrong version, a stream mismatch or any failure
	 * yields an empty object.
	 */
	private JSONObject exchangeOperations(LanPeerPresenceManager.LocalSyncIdentity local,
			String peerDeviceId, JSONObject groupIn) {
		JSONObject body = new JSONObject(); try {
			if (groupIn.optInt("version") != 1) return body;
			String group = LanGroupReplicaPolicy.scope(local.siteId, local.tillGroup);
			if (!db.lanAttendanceStreamMatches(local.siteId, local.tillGroup,
						local.eventGeneration)) return body;
			JSONObject after = groupIn.optJSONObject("after");
			if (after == null) after = new JSONObject();
			// The cursor is stored before receive, so it is kept even if applying the packet
			// fails.
			replicaAfter.put(group + ":" + peerDeviceId, after);
			db.groupReplicas().receivePriority(group, groupIn.optJSONArray("priority"));
			db.groupReplicas().receive(group, peerDeviceId, groupIn.optJSONObject("packet"));
			return body.put("version", 1)
					.put("after", db.groupReplicas().cursor(group, peerDeviceId))
					.put("packet", db.groupReplicas().packet(group, after))
					.put("priority", db.groupReplicas().priorityRecords(group));
		} catch (Exception failure) {
			Log.w("MegalLAN", "Operational replica retained for retry", failure);
			return body;
		}
	}

	/**
	 * Opens a new connection per exchange and sends Connection: close, so exactly one response is
	 * read with the same parser. Parse failures become IOException, so callers handle one failure
	 * type.
	 */
	private HttpMessage sendHttp(String address, int port, byte[] envelope) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(IO_TIMEOUT_MS); socket.setTcpNoDelay(true);
			OutputStream output = socket.getOutputStream();
			output.write((
					"POST /megal-lan/v1/events/exchange HTTP/1.1\r\nHost: "
							+ address + ":" + port + "\r\nContent-Type: application/json\r\n"
							+ "Content-Length: " + envelope.length + "\r\nConnection: close\r\n\r\n"
			).getBytes(StandardCharsets.US_ASCII));
			output.write(envelope); output.flush();
			return readHttpMessage(socket.getInputStream(), false);
		} catch (HttpFailure failure) { throw new IOException("Invalid LAN HTTP response."); }
	}

	/**
	 * Reads the header one byte at a time so no body bytes are consumed, up to 16 KiB. endStep
	 * tracks progress through CR LF CR LF: a CR at step 0 or 2 advances, an LF at 1 or 3 advances,
	 * and anything else restarts at 1 on a CR or 0 otherwise. For example, "\r\n\n" drops back to
	 * 0 on the second LF.
	 */
	private static HttpMessage readHttpMessage(InputStream input, boolean request)
			throws IOException, HttpFailure {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int endStep = 0;
		while (header.size() < MAX_HTTP_HEADER_BYTES) {
			int value = input.read();
			if (value < 0) throw new EOFException("LAN HTTP header ended early.");
			header.write(value);
			if ((endStep == 0 && value == '\r') || (endStep == 2 && value == '\r')) endStep++;
			else if ((endStep == 1 || endStep == 3) && value == '\n') endStep++;
			else endStep = value == '\r' ? 1 : 0;
			if (endStep == 4) break;
		}
		// The size limit was reached without a blank line.
		if (endStep != 4) throw new HttpFailure(413);
		String headerText = header.toString(StandardCharsets.US_ASCII.name());
		// Drops the final CR LF CR LF before splitting into lines.
		String[] lines = headerText.substring(0, headerText.length() - 4).split("\r\n");
		if (lines.length < 1) throw new HttpFailure(400);
		int status;
		// Requests must carry exactly the one accepted request line. Responses need an HTTP/1.x
		// version and a numeric status.
		if (request) {
			if (!"POST /megal-lan/v1/events/exchange HTTP/1.1".equals(lines[0]))
				throw new HttpFailure(400);
			status = 200;
		} else {
			String[] parts = lines[0].split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/1."))
				throw new HttpFailure(400);
			try { status = Integer.parseInt(parts[1]); }
			catch (NumberFormatException invalid) { throw new HttpFailure(400); }
		}
		// Only Content-Length framing is accepted. Any Transfer-Encoding header, a missing length,
		// or a length over 256 KiB is refused. If Content-Length repeats, the last value wins.
		int length = -1; boolean unsupportedTransfer = false;
		for (int index = 1; index < lines.length; index++) {
			int colon = lines[index].indexOf(':');
			if (colon <= 0) throw new HttpFailure(400);
			String name = lines[index].substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = lines[index].substring(colon + 1).trim();
			if ("content-length".equals(name)) {
				try { length = Integer.parseInt(value); }
				catch (NumberFormatException invalid) { throw new HttpFailure(400); }
			} else if ("transfer-encoding".equals(name)) unsupportedTransfer = true;
		}
		if (unsupportedTransfer || length < 0 || length > MAX_HTTP_BODY_BYTES)
			throw new HttpFailure(length > MAX_HTTP_BODY_BYTES ? 413 : 400);
		byte[] body = readExactly(input, length);
		return new HttpMessage(status, body);
	}

	/**
	 * Loops because a single read may return fewer bytes than requested. A body that ends early
	 * raises EOFException.
	 */
	private static byte[] readExactly(InputStream input, int length) throws IOException {
		byte[] buffer = new byte[length]; int offset = 0;
		while (offset < length) {
			int read = input.read(buffer, offset, length - offset);
			if (read < 0) throw new EOFException("LAN HTTP body ended early.");
			offset += read;
		}
		return buffer;
	}

	/**
	 * Any status not named here, 503 included, gets the Service Unavailable reason text.
	 */
	private static void writeHttpResponse(OutputStream output, int status, byte[] body)
			throws IOException {
		String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
				: status == 401 ? "Unauthorized" : status == 409 ? "Conflict"
				: status == 413 ? "Payload Too Large" : status == 422
				? "Unprocessable Entity" : "Service Unavailable";
		output.write(("HTTP/1.1 " + status + " " + reason + "\r\n"
				+ "Content-Type: application/json\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		output.write(body); output.flush();
	}

	/**
	 * Route fields travel in clear beside the base64 nonce, ciphertext and tag, so the receiver
	 * can choose a key and check the route before decrypting.
	 */
	private JSONObject envelopeJson(LanSyncProtocol.Route route, LanSyncCrypto.Sealed sealed)
			throws JSONException {
		return new JSONObject().put("protocol_version", 1)
				.put("site_id", route.siteId).put("till_group_number", route.tillGroup)
				.put("sender_device_id", route.senderDeviceId)
				.put("sender_instance_id", route.senderInstanceId)
				.put("sender_boot_nonce", route.senderBootNonce)
				.put("sender_event_generation", route.senderEventGeneration)
				.put("receiver_device_id", route.receiverDeviceId)
				.put("receiver_boot_nonce", route.receiverBootNonce)
				.put("request_seq", route.requestSequence).put("key_id", route.keyId)
				.put("nonce_base64", Base64.getEncoder().encodeToString(sealed.nonce))
				.put("ciphertext_base64", Base64.getEncoder().encodeToString(sealed.ciphertext))
				.put("tag_base64", Base64.getEncoder().encodeToString(sealed.tag));
	}

	/**
	 * Each text field is trimmed and must be non-empty, free of CR and LF, and within the given
	 * length. request_seq must be positive.
	 */
	private static LanSyncProtocol.Route parseRoute(JSONObject value) throws JSONException {
		return new LanSyncProtocol.Route(requiredText(value, "site_id", 100),
				requiredInt(value, "till_group_number"),
				requiredText(value, "sender_device_id", 160),
				requiredText(value, "sender_instance_id", 100),
				requiredText(value, "sender_boot_nonce", 100),
				requiredText(value, "sender_event_generation", 100),
				requiredText(value, "receiver_device_id", 160),
				requiredText(value, "receiver_boot_nonce", 100),
				requiredPositiveLong(value, "request_seq"),
				requiredText(value, "key_id", 100));
	}

	/**
	 * Both sides build this from the same route fields, so any field changed in transit makes
	 * authentication fail.
	 */
	private static byte[] aad(String method, LanSyncProtocol.Route route)
			throws GeneralSecurityException {
		return LanSyncCrypto.buildAad(method, "/megal-lan/v1/events/exchange",
				route.siteId, route.tillGroup, route.senderDeviceId, route.senderInstanceId,
				route.senderBootNonce, route.senderEventGeneration, route.receiverDeviceId,
				route.receiverBootNonce, route.requestSequence, route.keyId);
	}

	/**
	 * Wraps each event as ATTENDANCE_SHIFT_UPSERT with entity_id equal to the shift id, the shape
	 * parseEvents requires.
	 */
	private static JSONArray eventsJson(List<LanAttendanceEvent> events) throws JSONException {
		JSONArray array = new JSONArray();
		for (LanAttendanceEvent event : events) {
			JSONObject payload = new JSONObject()
					.put("shift_id", event.shiftId).put("user_id", event.userId)
					.put("user_number", event.userNumber).put("user_name", event.userName)
					.put("clock_in_at", event.clockInAt).put("clock_out_at", event.clockOutAt)
					.put("till_group_number", event.tillGroupNumber);
			array.put(new JSONObject().put("event_id", event.eventId)
					.put("origin_device_id", event.originDeviceId)
					.put("event_generation", event.eventGeneration)
					.put("event_seq", event.eventSequence)
					.put("event_type", "ATTENDANCE_SHIFT_UPSERT")
					.put("entity_id", event.shiftId)
					.put("occurred_at", event.occurredAt).put("payload", payload));
		}
		return array;
	}

	/**
	 * More than 100 events gives 413. Every event must have the one accepted type, the sending
	 * device and generation, a matching shift and entity id of 16 to 100 allowed characters, and
	 * the expected till group. Times must parse as UTC instants, and clock_out_at may be empty.
	 * One bad event rejects the whole batch.
	 */
	private static List<LanAttendanceEvent> parseEvents(JSONArray values, String originDeviceId,
			String generation, int tillGroup) throws JSONException, ProtocolFailure {
		if (values.length() > MAX_EVENTS) throw new ProtocolFailure(413);
		ArrayList<LanAttendanceEvent> events = new ArrayList<>();
		for (int index = 0; index < values.length(); index++) {
			JSONObject value = values.getJSONObject(index);
			if (!"ATTENDANCE_SHIFT_UPSERT".equals(requiredText(value, "event_type", 40)))
				throw new ProtocolFailure(422);
			String origin = requiredText(value, "origin_device_id", 160);
			String eventGeneration = requiredText(value, "event_generation", 100);
			if (!originDeviceId.equals(origin) || !generation.equals(eventGeneration))
				throw new ProtocolFailure(422);
			JSONObject payload = value.getJSONObject("payload");
			String shift = requiredText(payload, "shift_id", 100);
			if (!shift.equals(requiredText(value, "entity_id", 100))
					|| !shift.matches("[A-Za-z0-9._:-]{16,100}"))
				throw new ProtocolFailure(422);
			int group = requiredInt(payload, "till_group_number");
			if (group != tillGroup) throw new ProtocolFailure(422);
			String occurred = utcText(value, "occurred_at", false);
			String in = utcText(payload, "clock_in_at", false);
			String out = utcText(payload, "clock_out_at", true);
			try {
				events.add(new LanAttendanceEvent(requiredText(value, "event_id", 200),
						origin, eventGeneration, requiredPositiveLong(value, "event_seq"),
						shift, requiredNonNegativeInt(payload, "user_id"),
						requiredNonNegativeInt(payload, "user_number"),
						requiredText(payload, "user_name", 160), in, out, group, occurred));
			} catch (IllegalArgumentException invalidEvent) { throw new ProtocolFailure(422); }
		}
		return events;
	}

	/**
	 * A fresh 12-byte random nonce is drawn for every seal.
	 */
	private byte[] randomNonce() {
		byte[] nonce = new byte[LanSyncCrypto.NONCE_BYTES];
		secureRandom.nextBytes(nonce); return nonce;
	}

	/**
	 * An exactLength of -1 allows any length up to the body cap. Errors surface as
	 * GeneralSecurityException, which the inbound decrypt block answers with 401.
	 */
	private static byte[] decodeBase64(JSONObject object, String key, int exactLength)
			throws JSONException, GeneralSecurityException {
		byte[] value;
		try { value = Base64.getDecoder().decode(object.getString(key)); }
		catch (IllegalArgumentException invalid) {
			throw new GeneralSecurityException("Invalid encrypted LAN body.");
		}
		if ((exactLength >= 0 && value.length != exactLength)
				|| value.length > MAX_HTTP_BODY_BYTES)
			throw new GeneralSecurityException("Invalid encrypted LAN body length.");
		return value;
	}

	/**
	 * A missing key throws from get. The trimmed value is returned.
	 */
	private static String requiredText(JSONObject object, String key, int maximum)
			throws JSONException {
		Object raw = object.get(key);
		if (!(raw instanceof String)) throw new JSONException(key + " must be text.");
		String value = ((String) raw).trim();
		if (value.isEmpty() || value.length() > maximum
				|| value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
			throw new JSONException("Invalid " + key + ".");
		return value;
	}

	/**
	 * A missing key or a JSON null gives an empty string.
	 */
	private static String nullableText(JSONObject object, String key, int maximum)
			throws JSONException {
		if (object.isNull(key)) return "";
		return requiredText(object, key, maximum);
	}

	/**
	 * Accepts values from 0 up to Integer.MAX_VALUE.
	 */
	private static int requiredInt(JSONObject object, String key) throws JSONException {
		long value = requiredNonNegativeLong(object, key);
		if (value > Integer.MAX_VALUE) throw new JSONException(key + " is too large.");
		return (int) value;
	}
	private static int requiredNonNegativeInt(JSONObject object, String key)
			throws JSONException { return requiredInt(object, key); }
	private static long requiredPositiveLong(JSONObject object, String key)
			throws JSONException { long value = requiredNonNegativeLong(object, key);
		if (value <= 0) throw new JSONException(key + " must be positive."); return value; }
	/**
	 * Accepts JSON numbers only, and floating values only when whole: 5.0 gives 5, 5.5 is
	 * rejected, and the string "5" is rejected.
	 */
	private static long requiredNonNegativeLong(JSONObject object, String key)
			throws JSONException {
		Object raw = object.get(key);
		if (!(raw instanceof Number)) throw new JSONException(key + " must be numeric.");
		Number number = (Number) raw; long value = number.longValue();
		if (value < 0 || (number instanceof Double || number instanceof Float)
				&& number.doubleValue() != value)
			throw new JSONException("Invalid " + key + ".");
		return value;
	}
	/**
	 * For a nullable field, a missing or empty value gives an empty string. Otherwise the text
	 * must parse with Instant.parse, such as a value ending in Z.
	 */
	private static String utcText(JSONObject object, String key, boolean nullable)
			throws JSONException {
		if (nullable && "".equals(object.optString(key, ""))) return "";
		String value = requiredText(object, key, 40);
		try { Instant.parse(value); } catch (DateTimeParseException invalid) {
			throw new JSONException("Invalid UTC event time.");
		}
		return value;
	}

	/**
	 * Lowercase, two digits per byte, so a SHA-256 digest gives 64 characters.
	 */
	private static String hex(byte[] value) {
		StringBuilder builder = new StringBuilder(value.length * 2);
		for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return builder.toString();
	}

	/**
	 * Daemon threads do not keep the process alive. Every thread a factory makes carries the same
	 * name.
	 */
	private static ThreadFactory threadFactory(String prefix) {
		return runnable -> { Thread thread = new Thread(runnable, prefix); thread.setDaemon(true); return thread; };
	}

	/**
	 * Restores the interrupt flag, so serverLoop's interruption check ends the loop.
	 */
	private void quietWait(long token) {
		if (!isCurrent(token)) return;
		try { Thread.sleep(1_000); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
	}

	/**
	 * For a parsed request, status is always 200; for a response, it is the peer's status code.
	 */
	private static final class HttpMessage {
		final int status; final byte[] body;
		HttpMessage(int status, byte[] body) { this.status = status; this.body = body; }
	}

	/**
	 * Raised for malformed HTTP framing; status is the code to answer with.
	 */
	private static final class HttpFailure extends Exception {
		final int status; HttpFailure(int status) { this.status = status; }
	}

	/**
	 * Raised for authentication, replay and payload failures; status is the code to answer with.
	 */
	private static final class ProtocolFailure extends Exception {
		final int status; ProtocolFailure(int status) { this.status = status; }
	}
}
