package com.dratebex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class TillMigrationRestore {
    private TillMigrationRestore() {}
    public static final class Prepared {
        public final File directory; public final String transferId; public final String payloadHash; public final JSONObject report;
        private Prepared(File directory, String transferId, String payloadHash, JSONObject report) {
            this.directory = directory; this.transferId = transferId; this.payloadHash = payloadHash; this.report = report;
        }
    }

    private static final Object LOCK = new Object();
    private static final String DIRECTORY = "megal-migration", STATE = "state.json";
    private static final String[] BUSINESS_DATABASES = {
            "core.db", "users.db", "sales.db", "printers.db", "catalog.db",
            "modifiers.db", "attendance.db", "lan_group_replicas.db"
    };
    // Preferences holding identity, licence, LAN or device-bound state are not
    // copied to the receiving till.
    private static final Set<String> RESET_PREFERENCES = new HashSet<>(Arrays.asList(
            "megal_epos_licence", "megal_lan_keyring_v1", "lan_approval_v1",
            "megal_epos_updates", "megal_remote_update", "megal_full_backup_ui",
            "megal_responsiveness", "lan_join_choice", "lan_join_source",
            "lan_join_download"));
    // Public key that LAN membership certificates are verified against.
    private static final String GROUP_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhAUJij+7DOHeuzcPO18iXEktHDvXvDF09E3FfnSluIzedX1TDw+fZt7JTbr0oQv4b/NLjf31Wc95G3+rgwz2KA==";

    public static Prepared prepare(Context context, File payloadFile, String transferId,
                                   String sourcePackage, String sourceMachineHash,
                                   String expectedSha256) throws Exception {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            requireId(transferId); requireHash(expectedSha256);
            try (TillRecoveryJson secured = TillRecoveryJson.open(payloadFile, workspace(app))) {
                return prepare(app, secured.root, transferId, sourcePackage, sourceMachineHash, expectedSha256);
            }
        }
    }

    public static Prepared prepare(Context context, JSONObject backup, String transferId,
                                   String sourcePackage, String sourceMachineHash,
                                   String expectedSha256) throws Exception {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            requireId(transferId); requireHash(expectedSha256); recoverInterrupted(app); assertFresh(app);
            TillFullBackup.validate(backup);
            JSONObject source = backup.getJSONObject("source");
            String embedded = backup.getJSONObject("integrity").getString("sha256");
            if (!expectedSha256.equals(embedded) || !sourcePackage.equals(source.getString("package_name"))
                    || !sourceMachineHash.equals(source.getString("machine_hash")))
                throw new IOException("The recovery snapshot does not match this migration.");
            if (sourcePackage.equals(app.getPackageName())) throw new IOException("Migration requires a separate receiving application.");

            File workspace = workspace(app), staging = contained(workspace, "prepared-" + transferId);
            if (staging.exists()) {
                if (new File(staging, "PREPARED.json").isFile()) {
                    Prepared existing = loadPrepared(app, transferId);
                    if (!existing.payloadHash.equals(embedded)) throw new IOException("Migration snapshot changed.");
                    return existing;
                }
                deleteOwnedTree(workspace, staging);
            }
            if (!staging.mkdir()) throw new IOException("Cannot create migration staging.");
            syncDirectory(workspace);
            File databases = new File(staging, "database-roundtrip");
            TillFullBackup.restoreVerifiedDatabasesToStaging(backup, databases);
            try (FileOutputStream seal = new FileOutputStream(new File(databases, "full-recovery.json"), true)) { seal.getFD().sync(); }
            syncDirectory(databases);
            File files = new File(staging, "files"); if (!files.mkdir()) throw new IOException("Cannot stage restored files.");
            JSONObject report = new JSONObject().put("version", 1).put("transfer_id", transferId)
                    .put("source_package", sourcePackage).put("source_machine_hash", sourceMachineHash)
                    .put("destination_package", app.getPackageName()).put("destination_machine_hash", LicenseManager.machineCode(app))
                    .put("source_integrity", embedded).put("capture_started_at", backup.getString("capture_started_at"))
                    .put("captured_at", backup.getString("captured_at"))
                    .put("source_database_count", backup.getJSONArray("databases").length())
                    .put("source_file_count", backup.getJSONArray("files").length())
                    .put("source_preference_count", backup.getJSONArray("preferences").length())
                    .put("requires_provider_reauthentication", true).put("requires_licence_server_activation", true)
                    .put("requires_lan_reprovisioning", true).put("lan_identity_review_required", true)
                    .put("requires_android_device_permissions", true);

            JSONArray plan = new JSONArray(); JSONArray remaining = new JSONArray(); Set<String> targets = new HashSet<>();
            JSONArray sourceDatabases = backup.getJSONArray("databases");
            for (int index = 0; index < sourceDatabases.length(); index++) {
                String name = relative(sourceDatabases.getJSONObject(index).getString("name"));
                File roundtrip = contained(databases, name);
                // Payment-provider and SDK databases stay with the source installation.
                if (sdkBoundDatabase(name)) retain(remaining, "database", name, "PROVIDER_STATE_REAUTHENTICATION_REQUIRED");
                else addFile(app, staging, plan, targets, "private", "databases/" + name, roundtrip);
            }

            JSONArray sourceFiles = backup.getJSONArray("files");
            for (int index = 0; index < sourceFiles.length(); index++) {
                JSONObject item = sourceFiles.getJSONObject(index);
                String root = item.getString("root"), path = relative(item.getString("path"));
                if ("database_aux".equals(root))
                    retain(remaining, root, path, "OPAQUE_PROVIDER_DATABASE_RETAINED_IN_SOURCE");
                else if ("private".equals(root) && retainedPrivateFile(path))
                    retain(remaining, root, path, "TRANSIENT_OR_APP_BOUND_FILE_RETAINED_IN_SOURCE");
                else {
                    if ("private".equals(root) && !path.startsWith("files/") && !path.startsWith("no_backup/"))
                        throw new IOException("Unexpected private recovery root.");
                    addBytes(app, staging, plan, targets, root, path, Base64.getDecoder().decode(item.getString("data")));
                }
            }

            JSONArray sourcePreferences = backup.getJSONArray("preferences");
            for (int index = 0; index < sourcePreferences.length(); index++) {
                JSONObject item = sourcePreferences.getJSONObject(index);
                String name = relative(item.getString("name"));
                if (name.indexOf('/') >= 0) throw new IOException("Invalid preference filename.");
                if (RESET_PREFERENCES.contains(name) || sdkBoundPreference(name))
                    retain(remaining, "preference", name, "IDENTITY_OR_PROVIDER_STATE_REQUIRES_REVALIDATION");
                else addBytes(app, staging, plan, targets, "private", "shared_prefs/" + name + ".xml",
                        preferenceXml(app, item.getJSONObject("values"), sourcePackage));
            }
            JSONObject imageRemap = new JSONObject();
            JSONArray externalAssets = backup.getJSONArray("external_assets");
            for (int index = 0; index < externalAssets.length(); index++) {
                JSONObject asset = externalAssets.getJSONObject(index);
                String digest = asset.getString("sha256"); requireHash(digest);
                String path = "files/restored-migration-images/" + digest + ".img";
                if (!targets.contains("private/" + path))
                    addBytes(app, staging, plan, targets, "private", path, Base64.getDecoder().decode(asset.getString("data")));
                imageRemap.put(asset.getString("path"), destination(app, "private", path).getAbsolutePath());
            }
            rebindPrinterImages(plannedFile(staging, plan, "private", "databases/printers.db"), imageRemap);
            File core = plannedFile(staging, plan, "private", "databases/core.db");
            File sales = plannedFile(staging, plan, "private", "databases/sales.db");
            JSONObject protectedState = backup.getJSONObject("protected_state");
            report.put("booking_identity_remap", rebindBookingScope(app, core, sales, protectedState, sourceMachineHash));
            JSONObject lanState = inspectLanState(
                    plannedFile(staging, plan, "private", "databases/attendance.db"),
                    plannedFile(staging, plan, "private", "databases/lan_group_replicas.db"));
            JSONObject lanMembership = inspectLanMembership(
                    sourcePreferences, sourceMachineHash,
                    Instant.parse(backup.getString("captured_at")).toEpochMilli());
            lanState.put("membership", lanMembership);
            report.put("lan_state", lanState).put("blocks_activation_until_lan_identity_migration",
                    lanMembership.getBoolean("active_shared_membership"));
            refreshPlanHashes(staging, plan);
            report.put("restored_file_count", plan.length()).put("retained_source_entries", remaining)
                    .put("restored_external_asset_count", externalAssets.length()).put("status", "PREPARED");

            writeJson(new File(staging, "plan.json"), plan);
            writeJson(new File(staging, "report.json"), report);
            writeJson(new File(staging, "protected-recovery-state.json"), protectedState);
            syncDirectory(files);
            writeJson(new File(staging, "PREPARED.json"), new JSONObject().put("source_integrity", embedded).put("transfer_id", transferId));
            return new Prepared(staging, transferId, embedded, report);
        }
    }

    public static Prepared loadPrepared(Context context, String transferId) throws Exception {
        requireId(transferId); File directory = contained(workspace(context), "prepared-" + transferId);
        JSONObject marker = readJson(new File(directory, "PREPARED.json"));
        if (!transferId.equals(marker.getString("transfer_id"))) throw new IOException("Migration staging identity changed.");
        JSONObject report = readJson(new File(directory, "report.json"));
        String embedded = marker.getString("source_integrity"); requireHash(embedded);
        if (!transferId.equals(report.getString("transfer_id"))
                || !embedded.equals(report.getString("source_integrity"))
                || !context.getPackageName().equals(report.getString("destination_package"))
                || !LicenseManager.machineCode(context).equals(report.getString("destination_machine_hash")))
            throw new IOException("Migration staging belongs to another receiving app.");
        return new Prepared(directory, transferId, embedded, report);
    }

    public static JSONObject applyFresh(Context context, Prepared prepared) throws Exception {
        synchronized (LOCK) {
            Context app = context.getApplicationContext(); recoverInterrupted(app);
            JSONObject existing = state(app);
            // An already installed migration is not applied again; its report is returned.
            if (existing != null && Arrays.asList("IMPORTED_NOT_ACTIVATED", "ACTIVATED").contains(existing.optString("status"))) {
                if (!prepared.transferId.equals(existing.optString("transfer_id")))
                    throw new IOException("A different migration has already been installed.");
                return readReport(app);
            }
            assertFresh(app);
            Prepared loaded = loadPrepared(app, prepared.transferId);
            if (!loaded.payloadHash.equals(prepared.payloadHash))
                throw new IOException("Prepared migration identity changed.");
            if (loaded.report.optBoolean("blocks_activation_until_lan_identity_migration"))
                throw new IOException("This till shares live LAN data. Its LAN identity must be migrated before restoration.");
            JSONArray plan = new JSONArray(readText(new File(loaded.directory, "plan.json")));
            for (int index = 0; index < plan.length(); index++) {
                JSONObject item = plan.getJSONObject(index); File staged = contained(loaded.directory, item.getString("staged"));
                if (staged.length() != item.getLong("bytes") || !hash(staged).equals(item.getString("sha256")))
                    throw new IOException("A prepared migration file changed.");
                File target = destination(app, item.getString("root"), item.getString("path"));
                if (target.exists()) {
                    if (!target.isFile() || Files.isSymbolicLink(target.toPath())) throw new IOException("Migration target is not an ordinary file.");
                    item.put("original_present", true).put("original_sha256", hash(target));
                } else item.put("original_present", false);
            }
            File rollback = new File(loaded.directory, "rollback");
            if (rollback.isDirectory()) { deleteOwnedChildren(rollback, rollback); syncDirectory(rollback); }
            if (!rollback.isDirectory() && !rollback.mkdir()) throw new IOException("Cannot retain receiving-app state.");
            JSONObject applying = new JSONObject().put("status", "APPLYING").put("transfer_id", prepared.transferId)
                    .put("source_integrity", prepared.payloadHash).put("lan_identity_review_required", true).put("plan", plan);
            writeJson(stateFile(app), applying);
            try {
                for (int index = 0; index < plan.length(); index++) {
                    JSONObject item = plan.getJSONObject(index); File target = destination(app, item.getString("root"), item.getString("path"));
                    File backup = new File(rollback, Integer.toString(index)); ensureParent(target);
                    if (item.getBoolean("original_present")) {
                        if (!hash(target).equals(item.getString("original_sha256"))) throw new IOException("Receiving-app files changed during migration.");
                        copyAtomically(target, backup);
                    }
                    copyAtomically(contained(loaded.directory, item.getString("staged")), target);
                }
                for (int index = 0; index < plan.length(); index++) {
                    JSONObject item = plan.getJSONObject(index);
                    if (!item.getString("sha256").equals(hash(destination(app, item.getString("root"), item.getString("path")))))
                        throw new IOException("Installed migration file failed verification.");
                }
                JSONObject report = loaded.report; report.put("status", "IMPORTED_NOT_ACTIVATED").put("installed_at", Instant.now().toString());
                writeJson(new File(loaded.directory, "report.json"), report);
                applying.put("status", "IMPORTED_NOT_ACTIVATED"); writeJson(stateFile(app), applying); return report;
            } catch (Exception error) {
                try { rollback(app, applying); } catch (Exception rollbackError) { error.addSuppressed(rollbackError); }
                throw error;
            }
        }
    }

    /**
     * Marks an installed migration as activated for this receiving installation.
     */
    public static void markActivated(Context context, String transferId,
                                     String destinationMachineHash) throws Exception {
        synchronized (LOCK) {
            JSONObject state = state(context);
            if (state == null || !transferId.equals(state.optString("transfer_id"))
                    || !Arrays.asList("IMPORTED_NOT_ACTIVATED", "ACTIVATED")
                    .contains(state.optString("status"))
                    || !LicenseManager.machineCode(context).equals(destinationMachineHash))
                throw new IOException("The installed migration is not ready for activation.");
            JSONObject report = readReport(context);
            if (report.optBoolean("blocks_activation_until_lan_identity_migration"))
                throw new IOException("This till shares live LAN data. Its LAN identity must be migrated before activation.");
            state.put("status", "ACTIVATED").put("activated_at", Instant.now().toString());
            writeJson(stateFile(context), state);
            report = readReport(context); report.put("status", "ACTIVATED");
            writeJson(new File(loadPrepared(context, transferId).directory, "report.json"), report);
        }
    }

    /** True once restored files have been installed, whether or not activation completed. */
    public static boolean hasImported(Context context) throws Exception {
        JSONObject state = state(context);
        return state != null && Arrays.asList("IMPORTED_NOT_ACTIVATED", "ACTIVATED")
                .contains(state.optString("status"));
    }

    public static boolean isActivated(Context context) throws Exception {
        JSONObject state = state(context);
        return state != null && "ACTIVATED".equals(state.optString("status"));
    }

    static boolean hasStarted(Context context) {
        return savedStateFile(context).exists() || context.getSharedPreferences("megal_migration_ui",
                Context.MODE_PRIVATE).contains("token");
    }

    /**
     * True while a restored LAN identity still needs review. A corrupt
     * migration state fails closed.
     */
    public static boolean lanIdentityReviewRequired(Context context) {
        try {
            File state = savedStateFile(context);
            if (!state.exists()) return hasStarted(context);
            JSONObject value = readJson(state);
            return !value.optString("transfer_id").isEmpty()
                    && value.optBoolean("lan_identity_review_required", true);
        } catch (Exception safetyDefault) { return true; }
    }

    public static JSONObject readReport(Context context) throws Exception {
        JSONObject state = state(context); if (state == null) return new JSONObject().put("status", "EMPTY");
        return loadPrepared(context, state.getString("transfer_id")).report;
    }

    public static JSONObject protectedRecoveryState(Context context, String transferId) throws Exception {
        return readJson(new File(loadPrepared(context, transferId).directory, "protected-recovery-state.json"));
    }

    public static void recoverInterrupted(Context context) throws Exception {
        synchronized (LOCK) { JSONObject state = state(context); if (state != null && "APPLYING".equals(state.optString("status"))) rollback(context, state); }
    }

    private static void rollback(Context context, JSONObject state) throws Exception {
        String transferId = state.getString("transfer_id"); requireId(transferId);
        File directory = contained(workspace(context), "prepared-" + transferId);
        JSONArray plan = state.getJSONArray("plan");
        for (int index = plan.length() - 1; index >= 0; index--) {
            JSONObject item = plan.getJSONObject(index); File target = destination(context, item.getString("root"), item.getString("path"));
            File backup = new File(new File(directory, "rollback"), Integer.toString(index));
            if (item.getBoolean("original_present")) {
                if (backup.isFile()) { if (!hash(backup).equals(item.getString("original_sha256"))) throw new IOException("Migration rollback copy failed verification."); copyAtomically(backup, target); }
                else if (!target.isFile() || !hash(target).equals(item.getString("original_sha256"))) throw new IOException("Migration rollback is incomplete; keep this app closed.");
            } else if (target.exists()) {
                if (!target.isFile() || !hash(target).equals(item.getString("sha256"))) throw new IOException("Migration target changed; keep this app closed for review.");
                Files.delete(target.toPath()); syncDirectory(target.getParentFile());
            }
        }
        JSONObject report = readJson(new File(directory, "report.json")); report.put("status", "ROLLED_BACK"); writeJson(new File(directory, "report.json"), report);
        state.put("status", "ROLLED_BACK"); writeJson(stateFile(context), state);
    }

    // Rekeys booking state scoped to the source till's licence identity so it
    // is scoped to this till's identity instead.
    private static JSONObject rebindBookingScope(Context context, File core, File sales,
                                                JSONObject protectedState,
                                                String sourceMachineHash) throws Exception {
        JSONObject result = new JSONObject().put("changed_rows", 0);
        JSONObject licence = protectedState.getJSONObject("licence");
        if (!licence.optBoolean("available", false))
            return result.put("status", "NO_SOURCE_LICENCE");
        JSONObject cache = licence.getJSONObject("logical_cache");
        String email = cache.optString("email"), key = cache.optString("licence_code");
        if (email.isEmpty() || key.isEmpty() || !sourceMachineHash.equals(cache.optString("machine_hash")))
            throw new IOException("Source licence identity does not match the captured till.");
        String from = BookingArrivalPolicy.identityKey(email, key, sourceMachineHash);
        String to = BookingArrivalPolicy.identityKey(email, key, LicenseManager.machineCode(context));
        try (SQLiteDatabase coreDb = SQLiteDatabase.openDatabase(core.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
             SQLiteDatabase salesDb = SQLiteDatabase.openDatabase(sales.getPath(), null,
                     SQLiteDatabase.OPEN_READWRITE)) {
            long customer = 0, changed = 0;
            if (tableExists(salesDb, "booking_sync_state")) {
                try (Cursor cursor = salesDb.rawQuery(
                        "SELECT site_customer_id FROM booking_sync_state WHERE id=1 AND identity_key=?",
                        new String[] { from })) {
                    if (cursor.moveToFirst()) customer = cursor.getLong(0);
                }
                salesDb.execSQL("UPDATE booking_sync_state SET identity_key=? WHERE identity_key=?",
                        new Object[] { to, from });
                changed += changes(salesDb);
            }
            if (tableExists(coreDb, "app_settings")) {
                coreDb.execSQL("UPDATE app_settings SET k=? WHERE k=?",
                        new Object[] { "booking_draft:" + to, "booking_draft:" + from });
                changed += changes(coreDb);
                coreDb.execSQL("UPDATE app_settings SET k=? WHERE k=?",
                        new Object[] { "dojo_notes_v1:" + to, "dojo_notes_v1:" + from });
                changed += changes(coreDb);
            }
            if (customer > 0) {
                String oldScope = from + ":" + customer, newScope = to + ":" + customer;
                for (String table : new String[] {
                        "booking_counter_deposits", "booking_local_deposit_acks",
                        "booking_cache", "booking_arrivals", "booking_arrival_rejections",
                        "local_booking_requests" }) {
                    if (tableExists(salesDb, table)) {
                        salesDb.execSQL("UPDATE " + table + " SET scope_key=? WHERE scope_key=?",
                                new Object[] { newScope, oldScope });
                        changed += changes(salesDb);
                    }
                }
                if (tableExists(coreDb, "app_settings")) {
                    coreDb.execSQL("UPDATE app_settings SET k=? WHERE k=?",
                            new Object[] { "local_booking_settings:" + newScope,
                                    "local_booking_settings:" + oldScope });
                    changed += changes(coreDb);
                }
            }
            return result.put("status", "SOURCE_SCOPE_REBOUND").put("changed_rows", changed);
        }
    }

    // Reports whether the restored databases still carry the source till's LAN
    // origin or replicated rows, which would need an identity migration.
    private static JSONObject inspectLanState(File attendance, File replicas) throws Exception {
        JSONObject state = new JSONObject().put("requires_fresh_server_membership", true);
        try (SQLiteDatabase attendanceDb = SQLiteDatabase.openDatabase(attendance.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             SQLiteDatabase replicaDb = SQLiteDatabase.openDatabase(replicas.getPath(), null,
                     SQLiteDatabase.OPEN_READONLY)) {
            String origin = "";
            if (tableExists(attendanceDb, "lan_sync_meta")) {
                try (Cursor cursor = attendanceDb.rawQuery(
                        "SELECT v FROM lan_sync_meta WHERE k='origin_device_id'", null)) {
                    if (cursor.moveToFirst()) origin = cursor.getString(0);
                }
            }
            long streams = tableExists(replicaDb, "replica_docs") ? count(replicaDb, "replica_docs") : 0;
            state.put("source_origin_present", !origin.isEmpty())
                    .put("retained_replica_rows", streams)
                    .put("existing_stream_requires_identity_migration",
                            !origin.isEmpty() || streams > 0);
        }
        return state;
    }


    // Checks whether the captured source till was an approved member of a
    // shared LAN roster with at least one other valid member.
    static JSONObject inspectLanMembership(JSONArray preferences, String sourceDeviceId,
                                                  long capturedAtMs) throws Exception {
        JSONObject state = new JSONObject().put("active_shared_membership", false)
                .put("approved_other_members", 0).put("source_self_approved", false)
                .put("evaluated_at_ms", capturedAtMs).put("status", "NO_CURRENT_SHARED_ROSTER");
        for (int index = 0; index < preferences.length(); index++) {
            JSONObject preference = preferences.getJSONObject(index);
            if (!"lan_approval_v1".equals(preference.getString("name"))) continue;
            JSONObject values = preference.getJSONObject("values");
            JSONObject roster = values.optJSONObject("roster");
            if (roster == null) return state;
            if (!"string".equals(roster.optString("type"))) throw new IOException("Invalid captured LAN roster.");
            JSONObject payload = new JSONObject(roster.getString("value"));
            if (!sourceDeviceId.equals(payload.optString("device_id"))
                    || !payload.optBoolean("approved")
                    || capturedAtMs < payload.optLong("issued_at_ms") - 5 * 60 * 1000) return state;
            JSONArray members = payload.optJSONArray("members"); if (members == null) return state;
            Set<String> others = new HashSet<>(); boolean self = false;
            for (int member = 0; member < members.length(); member++) {
                JSONObject item = members.getJSONObject(member);
                String id = item.optString("device_id");
                if (id.isEmpty() || item.optString("public_key").isEmpty()
                        || item.optLong("valid_until_ms", 0L) < capturedAtMs) continue;
                if (sourceDeviceId.equals(id)) self = true; else others.add(id);
            }
            JSONObject certificate = LanMembershipCertificate.verify(payload.optJSONObject("membership_certificate"),
                    GROUP_PUBLIC_KEY, capturedAtMs);
            if (self && certificate != null && sourceDeviceId.equals(certificate.optString("device_id"))) {
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.startsWith("peer_certificate:")) continue;
                    JSONObject value = values.optJSONObject(key);
                    if (value == null || !"string".equals(value.optString("type"))) continue;
                    JSONObject peer = LanMembershipCertificate.verify(new JSONObject(value.getString("value")),
                            GROUP_PUBLIC_KEY, capturedAtMs);
                    if (!LanMembershipCertificate.sameGroup(certificate, peer)
                            || !key.equals("peer_certificate:" + peer.optString("device_id"))
                            || sourceDeviceId.equals(peer.optString("device_id"))
                            || peer.optLong("issued_at_ms") < payload.optLong("issued_at_ms")) continue;
                    others.add(peer.optString("device_id"));
                }
            }
            boolean active = self && !others.isEmpty();
            return state.put("source_self_approved", self)
                    .put("approved_other_members", others.size())
                    .put("active_shared_membership", active)
                    .put("status", active ? "LIVE_MEMBERSHIP_REQUIRES_IDENTITY_TRANSFER"
                            : "NO_CURRENT_SHARED_ROSTER");
        }
        return state;
    }

    private static void rebindPrinterImages(File printers, JSONObject remap) throws Exception {
        if (remap.length() == 0) return;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(printers.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            if (!tableExists(db, "receipt_printers")) throw new IOException("Receipt printer settings are missing.");
            db.beginTransaction();
            try {
                Iterator<String> old = remap.keys();
                while (old.hasNext()) { String from = old.next();
                    for (String column : new String[] { "header_logo_path", "footer_logo_path" })
                        db.execSQL("UPDATE receipt_printers SET " + column + "=? WHERE " + column + "=?",
                                new Object[] { remap.getString(from), from }); }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    private static byte[] preferenceXml(Context target, JSONObject values, String source) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); XmlSerializer serial = Xml.newSerializer();
        serial.setOutput(output, "UTF-8"); serial.startDocument("UTF-8", true); serial.startTag(null, "map");
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String name = names.next(); JSONObject item = values.getJSONObject(name); String type = item.getString("type");
            serial.startTag(null, "set".equals(type) ? "set" : type); serial.attribute(null, "name", name);
            if ("string".equals(type)) serial.text(remapPath(target, item.getString("value"), source));
            else if ("set".equals(type)) { JSONArray strings = item.getJSONArray("value");
                for (int index = 0; index < strings.length(); index++) { serial.startTag(null, "string");
                    serial.text(remapPath(target, strings.getString(index), source)); serial.endTag(null, "string"); } }
            else if (Arrays.asList("boolean", "int", "long", "float").contains(type)) serial.attribute(null, "value", String.valueOf(item.get("value")));
            else throw new IOException("Unsupported preference type.");
            serial.endTag(null, "set".equals(type) ? "set" : type);
        }
        serial.endTag(null, "map"); serial.endDocument(); serial.flush(); return output.toByteArray();
    }

    private static String remapPath(Context target, String value, String sourcePackage) {
        for (String prefix : new String[] {
                "/data/user/0/" + sourcePackage + "/", "/data/data/" + sourcePackage + "/" }) {
            if (value.startsWith(prefix))
                return new File(target.getApplicationInfo().dataDir, value.substring(prefix.length())).getPath();
        }
        return value;
    }

    private static boolean retainedPrivateFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return path.startsWith("cache/") || path.startsWith("code_cache/") || path.startsWith("lib/")
                || path.startsWith("files/datastore/") || path.equals("files/profileInstalled")
                || path.equals("files/hw_cached_resid.list") || path.startsWith("files/lan-join-")
                || path.startsWith("no_backup/megal-migration/") || path.startsWith("no_backup/megal-full-backup/")
                || lower.contains("androidx.work") || lower.contains("sumup") && !path.startsWith("no_backup/sumup-trace/")
                || lower.contains("firebase") || lower.contains("installation");
    }

    private static boolean sdkBoundDatabase(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("sumup") || lower.contains("androidx.work") || lower.contains("firebase");
    }

    private static boolean sdkBoundPreference(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("com.sumup") || lower.contains("sumup")
                || lower.contains("firebase") || lower.startsWith("androidx.")
                || lower.startsWith("com.google.");
    }

    private static void retain(JSONArray array, String root, String path, String reason) throws Exception {
        array.put(new JSONObject().put("root", root).put("path", path).put("reason", reason));
    }

    private static void addBytes(Context context, File staging, JSONArray plan, Set<String> targets,
                                 String root, String path, byte[] bytes) throws Exception {
        path = relative(path); destination(context, root, path);
        if (!targets.add(root + "/" + path)) throw new IOException("Conflicting migration destination.");
        String staged = "files/" + plan.length(); writeBytes(contained(staging, staged), bytes);
        plan.put(new JSONObject().put("root", root).put("path", path).put("staged", staged)
                .put("bytes", bytes.length).put("sha256", hash(contained(staging, staged))));
    }

    private static void addFile(Context context, File staging, JSONArray plan, Set<String> targets,
                                String root, String path, File source) throws Exception {
        path = relative(path); destination(context, root, path);
        if (!targets.add(root + "/" + path)) throw new IOException("Conflicting migration destination.");
        String staged = "files/" + plan.length(); copySynced(source, contained(staging, staged));
        plan.put(new JSONObject().put("root", root).put("path", path).put("staged", staged)
                .put("bytes", source.length()).put("sha256", hash(source)));
    }

    private static File plannedFile(File staging, JSONArray plan, String root, String path) throws Exception {
        for (int index = 0; index < plan.length(); index++) {
            JSONObject item = plan.getJSONObject(index);
            if (root.equals(item.getString("root")) && path.equals(item.getString("path")))
                return contained(staging, item.getString("staged"));
        }
        throw new IOException("A required business file was not staged.");
    }

    private static void refreshPlanHashes(File staging, JSONArray plan) throws Exception {
        for (int index = 0; index < plan.length(); index++) {
            JSONObject item = plan.getJSONObject(index);
            File staged = contained(staging, item.getString("staged"));
            item.put("bytes", staged.length()).put("sha256", hash(staged));
        }
    }

    private static void assertFresh(Context context) throws Exception {
        for (String database : BUSINESS_DATABASES)
            if (context.getDatabasePath(database).exists())
                throw new IOException("This receiving app already contains till data; restore was not applied.");
    }

    private static File destination(Context context, String root, String path) throws Exception {
        if ("private".equals(root)) return contained(new File(context.getApplicationInfo().dataDir), path);
        if (!root.matches("external_files_[0-9]+")) throw new IOException("Unknown migration destination root.");
        int index = Integer.parseInt(root.substring("external_files_".length()));
        File[] directories = context.getExternalFilesDirs(null);
        if (index >= directories.length || directories[index] == null)
            throw new IOException("Required external app storage is unavailable.");
        return contained(directories[index], path);
    }

    private static File workspace(Context context) throws Exception {
        File directory = new File(context.getNoBackupFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create private migration workspace.");
        return directory;
    }

    private static File savedStateFile(Context context) {
        return new File(new File(context.getNoBackupFilesDir(), DIRECTORY), STATE);
    }

    private static File stateFile(Context context) throws Exception { return new File(workspace(context), STATE); }
    private static JSONObject state(Context context) throws Exception { File file = stateFile(context); return file.exists() ? readJson(file) : null; }

    private static String relative(String value) throws IOException {
        if (value == null || value.isEmpty() || value.startsWith("/") || value.indexOf('\\') >= 0 || value.indexOf('\u0000') >= 0)
            throw new IOException("Invalid migration path.");
        for (String segment : value.split("/", -1))
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment))
                throw new IOException("Invalid migration path.");
        return value;
    }
    private static File contained(File root, String relative) throws IOException {
        File file = new File(root, relative(relative)); String base = root.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(base + File.separator)) throw new IOException("Migration path escaped private storage.");
        for (File current = file; current != null && !current.getCanonicalPath().equals(base); current = current.getParentFile())
            if (Files.isSymbolicLink(current.toPath())) throw new IOException("Migration refuses symbolic links.");
        return file;
    }
    private static void requireId(String value) throws IOException { if (value == null || !value.matches("[A-Za-z0-9_-]{1,100}")) throw new IOException("Invalid migration identifier."); }
    private static void requireHash(String value) throws IOException { if (value == null || !value.matches("[a-f0-9]{64}")) throw new IOException("Invalid migration checksum."); }
    private static void ensureParent(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create migration file directory.");
    }
    private static void writeBytes(File target, byte[] bytes) throws IOException {
        ensureParent(target); try (FileOutputStream output = new FileOutputStream(target)) { output.write(bytes); output.getFD().sync(); }
    }
    private static void copySynced(File source, File target) throws IOException {
        ensureParent(target); try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read); output.getFD().sync(); }
    }
    private static void copyAtomically(File source, File target) throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".migration-" + UUID.randomUUID() + ".part");
        try { copySynced(source, temporary); Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            syncDirectory(target.getParentFile()); } finally { if (temporary.isFile()) Files.delete(temporary.toPath()); }
    }
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read); }
        StringBuilder text = new StringBuilder(); for (byte item : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return text.toString();
    }
    private static String readText(File file) throws IOException {
        if (file.length() > 256L * 1024 * 1024) throw new IOException("Migration metadata exceeds its limit.");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    private static JSONObject readJson(File file) throws Exception { return new JSONObject(readText(file)); }
    private static void writeJson(File file, Object value) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".new");
        writeBytes(temporary, value.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        syncDirectory(file.getParentFile());
    }

    private static void syncDirectory(File directory) throws IOException {
        // Syncs the directory so that new and renamed entries survive a crash.
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Migration durability target is not a private directory.");
        }
        FileDescriptor descriptor = null;
        try {
            descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (ErrnoException error) {
            throw new IOException("Cannot make migration state durable.", error);
        } finally {
            if (descriptor != null) {
                try { Os.close(descriptor); } catch (ErrnoException ignored) {}
            }
        }
    }

    private static void deleteOwnedTree(File owner, File target) throws IOException {
        String base = owner.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(base + File.separator)
                || !target.getName().startsWith("prepared-") || Files.isSymbolicLink(target.toPath()))
            throw new IOException("Invalid incomplete migration directory.");
        deleteOwnedChildren(target, target);
        Files.delete(target.toPath()); syncDirectory(owner);
    }

    private static void deleteOwnedChildren(File owner, File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot inspect incomplete migration.");
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath()) || !child.getCanonicalPath().startsWith(
                    owner.getCanonicalPath() + File.separator)) throw new IOException("Incomplete migration contains an invalid path.");
            if (child.isDirectory()) deleteOwnedChildren(owner, child);
            Files.delete(child.toPath());
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] { table })) {
            return cursor.moveToFirst();
        }
    }

    private static long changes(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT changes()", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static long count(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
