package com.dratebex;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTableLockedException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable, no-omission full-till snapshots for private restore/recovery staging. */
public final class TillFullBackup {
  public static final int SCHEMA_VERSION = 1;
  public static final String CAPABILITY = "TILL_FULL_BACKUP_V1";
  public static final String FORMAT = "MEGAL_TILL_FULL_V1";
  public static final long MAX_ARCHIVE_BYTES = 256L * 1024L * 1024L;
  public static final long MAX_ITEM_BYTES = 16L * 1024L * 1024L;
  public static final int CHUNK_SIZE = 512 * 1024;

  private static final byte[] SQLITE_HEADER =
      "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);
  private static final String SQLITE_IMAGE = "sqlite_image_v1";
  private static final String WORKSPACE = "megal-full-backup";
  private static final String[] REQUIRED_DATABASES = {
    "core.db", "users.db", "sales.db",
    "printers.db", "catalog.db",
    "modifiers.db", "attendance.db",
    "lan_group_replicas.db"
  };

  public static final class Archive {
    public final File file;
    public final JSONObject manifest;

    private Archive(File file, JSONObject manifest) {
      this.file = file;
      this.manifest = manifest;
    }
  }

  private TillFullBackup() {}

  public static JSONArray captureReferencedAssets(Context context, JSONObject settings) throws Exception {
    JSONArray result = new JSONArray();
    JSONArray printers = settings.getJSONArray("receipt_printers");
    Set<String> paths = new TreeSet<>();
    for (int i = 0; i < printers.length(); i++) {
      for (String key : new String[] {"header_logo_path", "footer_logo_path"}) {
        String path = printers.getJSONObject(i).optString(key);
        if (!path.isEmpty()) paths.add(path);
      }
    }
    for (String path : paths) {
      InputStream input;
      if (path.startsWith("asset://")) input = context.getAssets().open(path.substring(8));
      else if (path.startsWith("content://")) {
        input = context.getContentResolver().openInputStream(Uri.parse(path));
      } else if (path.startsWith("file://")) {
        input = new FileInputStream(new File(Uri.parse(path).getPath()));
      } else if (new File(path).isAbsolute()) {
        input = new FileInputStream(new File(path));
      } else {
        throw new IOException("Configured receipt image has an unsupported path; no asset was omitted.");
      }
      if (input == null) {
        throw new IOException("Configured receipt image is unavailable; no asset was omitted.");
      }
      byte[] bytes = readLimited(input, MAX_ITEM_BYTES, "receipt image");
      result.put(new JSONObject()
          .put("path", path)
          .put("bytes", bytes.length)
          .put("sha256", digest(bytes))
          .put("data", Base64.getEncoder().encodeToString(bytes)));
    }
    return result;
  }

  /** Captures into private staging and streams the result into a durable archive for the job token. */
  public static synchronized Archive captureArchive(Context context,
      LinkedHashMap<String, SQLiteDatabase> databases, JSONObject settings, String jobToken)
      throws Exception {
    validateToken(jobToken);
    Archive durable = loadArchive(context, jobToken);
    if (durable != null) return durable;
    DojoTraceLog.flushForBackup();
    cleanupAbandonedCaptureStages(context);
    checkWorkspaceBound(context);
    Context app = context.getApplicationContext();
    String startedAt = Instant.now().toString();
    File staging = new File(workspace(app), "capture-" + UUID.randomUUID());
    if (!staging.mkdir()) throw new IOException("Cannot create full backup stream staging.");
    try {
      LinkedHashMap<String, File> databaseFiles = databasePaths(app, databases);
      JSONArray preferences = capturePreferences(app);
      JSONArray inventory = captureFiles(app, false, new CaptureBudget());
      JSONArray files = new JSONArray();
      for (int i = 0; i < inventory.length(); i++) {
        JSONObject entry = new JSONObject(inventory.getJSONObject(i).toString());
        File source = resolveCapturedFile(app, entry);
        entry.put("data", new RawBase64File(source, entry.getLong("bytes"), entry.getString("sha256")));
        files.put(entry);
      }
      DatabaseAuxSnapshot auxiliary = DatabaseAuxSnapshot.capture(app, databaseFiles, staging, null);
      auxiliary.appendTo(files);
      JSONArray assets = stageReferencedAssets(app, settings, staging);
      JSONArray databaseAssets = new JSONArray();
      File snapshotFile = new File(staging, "snapshot.db");
      SQLiteDatabase snapshot = null;
      try {
        snapshot = openSnapshotConnection(snapshotFile);
        for (Map.Entry<String, File> entry : databaseFiles.entrySet()) {
          databaseAssets.put(snapshotOne(snapshot, entry.getKey(), entry.getValue(), staging, null));
        }
      } finally {
        if (snapshot != null) {
          if (snapshot.inTransaction()) snapshot.endTransaction();
          snapshot.close();
        }
      }
      JSONObject protectedState = new JSONObject()
          .put("licence", LicenseManager.captureRecoveryState(app))
          .put("provisioned_lan_keyring", new LanGroupKeyStore(app).captureRecoveryState())
          .put("nonexportable_keystore_aliases", new JSONArray(Arrays.asList(
              "DrateBexLicenceCacheKey", "megal_lan_keyring_wrap_v1")))
          .put("requires_reauthentication_on_reinstall", true)
          .put("restore_rule", "Revalidate licence and device ownership; rewrap protected state with new local keys. Never trust copied offline entitlement on a different identity.");
      JSONArray diagnostics = stageDiagnostics(app, staging);
      verifyInventory(app, databases, databaseFiles, preferences, inventory);
      auxiliary.verify();
      verifyStagedAssets(app, assets);
      JSONObject coverage = new JSONObject()
          .put("database_count", databaseAssets.length())
          .put("preference_count", preferences.length())
          .put("file_count", files.length())
          .put("external_asset_count", assets.length())
          .put("diagnostic_count", diagnostics.length())
          .put("keystore_exportable", false)
          .put("requires_reauthentication_on_reinstall", true)
          .put("database_aux_mode", DatabaseAuxSnapshot.MODE)
          .put("exclusions", new JSONArray(Arrays.asList(
              "Installed application code/native libraries and code_cache (recreated by Android)",
              "This backup's private staging/archive workspace (avoids recursive backups)",
              "Downloaded APK installer files in app cache (application binaries)",
              "Android-owned Bluetooth pairing, USB grants, permissions, hardware keys and system data inaccessible to this app",
              "Sidecars of transactionally captured databases are represented by their committed SQLite snapshot. All other database storage files are preserved as verified raw bytes, including their companions",
              "Unsaved in-memory UI input and external payment-provider server state are not device-persistent files")))
          .put("consistency", "Application workers quiesced by caller; coordinated SQLite snapshots for databases listed in databases[]; other database storage captured as a stable raw file set without interpreting third-party transaction or encryption formats")
          .put("diagnostics_scope", Build.VERSION.SDK_INT >= 30
              ? "All process exits currently returned by Android plus all persisted app diagnostics"
              : "Persisted diagnostics; system exit history unavailable below Android 11");
      JSONObject manifest = new JSONObject()
          .put("format", FORMAT)
          .put("schema_version", SCHEMA_VERSION)
          .put("capture_started_at", startedAt)
          .put("captured_at", Instant.now().toString())
          .put("source", new JSONObject()
              .put("package_name", app.getPackageName())
              .put("version_name", BuildConfig.VERSION_NAME)
              .put("version_code", BuildConfig.VERSION_CODE)
              .put("machine_hash", LicenseManager.machineCode(app)))
          .put("databases", databaseAssets)
          .put("preferences", preferences)
          .put("files", files)
          .put("external_assets", assets)
          .put("diagnostics", diagnostics)
          .put("protected_state", protectedState)
          .put("coverage", coverage)
          .put("recovery", new JSONObject().put("restore_mode", "STAGING_ONLY").put("no_live_restore", true));
      manifest.put("integrity", new JSONObject()
          .put("algorithm", "SHA-256")
          .put("sha256", hash(manifest, "integrity")));
      return persistArchive(app, manifest, jobToken);
    } finally {
      deleteStagingDirectory(staging);
    }
  }

  public static synchronized JSONObject capture(Context context,
      LinkedHashMap<String, SQLiteDatabase> databases, JSONArray externalAssets) throws Exception {
    DojoTraceLog.flushForBackup();
    Context app = context.getApplicationContext();
    String startedAt = Instant.now().toString();
    CaptureBudget budget = new CaptureBudget();
    for (int i = 0; i < externalAssets.length(); i++) {
      budget.add(externalAssets.getJSONObject(i).getString("data").length() * 2L + 512L);
    }
    LinkedHashMap<String, File> databaseFiles = databasePaths(app, databases);
    JSONArray preferences = capturePreferences(app);
    JSONArray files = captureFiles(app, true, budget);
    JSONArray databaseAssets = new JSONArray();
    budget.add(preferences.toString().getBytes(StandardCharsets.UTF_8).length * 3L);
    File staging = new File(workspace(app), "capture-" + UUID.randomUUID());
    if (!staging.mkdir()) throw new IOException("Cannot create private full backup stage.");
    File snapshotFile = new File(staging, "snapshot.db");
    SQLiteDatabase snapshot = null;
    DatabaseAuxSnapshot auxiliary;
    try {
      auxiliary = DatabaseAuxSnapshot.capture(app, databaseFiles, staging, budget);
      snapshot = openSnapshotConnection(snapshotFile);
      for (Map.Entry<String, File> entry : databaseFiles.entrySet()) {
        databaseAssets.put(snapshotOne(snapshot, entry.getKey(), entry.getValue(), staging, budget));
      }
    } finally {
      if (snapshot != null) {
        if (snapshot.inTransaction()) snapshot.endTransaction();
        snapshot.close();
      }
      deleteStagingDirectory(staging);
    }
    JSONObject protectedState = new JSONObject()
        .put("licence", LicenseManager.captureRecoveryState(app))
        .put("provisioned_lan_keyring", new LanGroupKeyStore(app).captureRecoveryState())
        .put("nonexportable_keystore_aliases", new JSONArray(Arrays.asList(
            "DrateBexLicenceCacheKey", "megal_lan_keyring_wrap_v1")))
        .put("requires_reauthentication_on_reinstall", true)
        .put("restore_rule", "Revalidate licence and device ownership; rewrap protected state with new local keys. Never trust copied offline entitlement on a different identity.");
    JSONArray diagnostics = captureDiagnostics(app);
    budget.add(diagnostics.toString().getBytes(StandardCharsets.UTF_8).length * 3L
        + protectedState.toString().getBytes(StandardCharsets.UTF_8).length * 3L);
    verifyExternalAssets(app, externalAssets);
    verifyInventory(app, databases, databaseFiles, preferences, files);
    auxiliary.verify();
    auxiliary.appendTo(files);
    JSONObject source = new JSONObject()
        .put("package_name", app.getPackageName())
        .put("version_name", BuildConfig.VERSION_NAME)
        .put("version_code", BuildConfig.VERSION_CODE)
        .put("machine_hash", LicenseManager.machineCode(app));
    JSONObject coverage = new JSONObject()
        .put("database_count", databaseAssets.length())
        .put("preference_count", preferences.length())
        .put("file_count", files.length())
        .put("external_asset_count", externalAssets.length())
        .put("diagnostic_count", diagnostics.length())
        .put("keystore_exportable", false)
        .put("requires_reauthentication_on_reinstall", true)
        .put("database_aux_mode", DatabaseAuxSnapshot.MODE)
        .put("exclusions", new JSONArray(Arrays.asList(
            "Installed application code/native libraries and code_cache (recreated by Android)",
            "This backup's private staging/archive workspace (avoids recursive backups)",
            "Downloaded APK installer files in app cache (application binaries)",
            "Android-owned Bluetooth pairing, USB grants, permissions, hardware keys and system data inaccessible to this app",
            "Sidecars of transactionally captured databases are represented by their committed SQLite snapshot. All other database storage files are preserved as verified raw bytes, including their companions")))
        .put("consistency", "Application workers quiesced by caller; coordinated SQLite snapshots for databases listed in databases[]; other database storage captured as a stable raw file set without interpreting third-party transaction or encryption formats")
        .put("capture_memory_budget_bytes", budget.limit)
        .put("diagnostics_scope", Build.VERSION.SDK_INT >= 30
            ? "All historical process exits currently returned by Android, plus all persisted app diagnostics"
            : "Persisted app diagnostics; system exit history unavailable below Android 11");
    JSONObject manifest = new JSONObject()
        .put("format", FORMAT)
        .put("schema_version", SCHEMA_VERSION)
        .put("capture_started_at", startedAt)
        .put("captured_at", Instant.now().toString())
        .put("source", source)
        .put("databases", databaseAssets)
        .put("preferences", preferences)
        .put("files", files)
        .put("external_assets", externalAssets)
        .put("diagnostics", diagnostics)
        .put("protected_state", protectedState)
        .put("coverage", coverage)
        .put("recovery", new JSONObject().put("restore_mode", "STAGING_ONLY").put("no_live_restore", true));
    manifest.put("integrity", new JSONObject()
        .put("algorithm", "SHA-256")
        .put("sha256", hash(manifest, "integrity")));
    validate(manifest);
    return manifest;
  }

  private static LinkedHashMap<String, File> databasePaths(Context context,
      LinkedHashMap<String, SQLiteDatabase> databases) throws Exception {
    LinkedHashMap<String, File> result = new LinkedHashMap<>();
    for (Map.Entry<String, SQLiteDatabase> entry : databases.entrySet()) {
      result.put(safeName(entry.getKey()), new File(entry.getValue().getPath()));
    }
    File directory = context.getDatabasePath("core.db").getParentFile();
    for (File file : inventoryDirectory(directory, false, "database")) {
      String name = safeName(file.getName());
      if (Files.isSymbolicLink(file.toPath())) {
        throw new DatabaseEntryFailure(DatabaseEntryKind.SYMLINK);
      }
      if (file.isFile() && !auxiliaryDatabaseFile(name) && !result.containsKey(name)
          && hasLiveSqliteHeader(file)) {
        result.put(name, file);
      }
    }
    for (File file : result.values()) {
      if (!file.isFile()) throw new IOException("Full backup database unavailable.");
    }
    for (String required : REQUIRED_DATABASES) {
      if (!result.containsKey(required)) {
        throw new IOException("Full backup is missing required database: " + required);
      }
    }
    return result;
  }

  private static void verifyInventory(Context context,
      LinkedHashMap<String, SQLiteDatabase> databases,
      LinkedHashMap<String, File> databaseFiles,
      JSONArray preferences, JSONArray files) throws Exception {
    if (!databaseFiles.equals(databasePaths(context, databases))) {
      throw new IOException("Database inventory changed during full backup.");
    }
    if (!hash(preferences, null).equals(hash(capturePreferences(context), null))) {
      throw new IOException("Preferences changed during full backup.");
    }
    JSONArray current = captureFiles(context, false, new CaptureBudget());
    if (!hash(fileInventory(files), null).equals(hash(fileInventory(current), null))) {
      throw new IOException("File inventory changed during full backup.");
    }
  }

  private static boolean coveredBySqlite(String relativePath, Set<String> names) {
    String first = relativePath.split("/", 2)[0];
    return names.contains(first) || auxiliaryDatabaseFile(first)
        && names.contains(first.substring(0, first.lastIndexOf('-')));
  }

  private static Object snapshotOne(SQLiteDatabase connection, String name,
      File databaseFile, File staging, CaptureBudget budget) throws Exception {
    String databasePath = databaseFile.getCanonicalPath();
    StructStat before = Os.stat(databasePath);
    connection.execSQL("ATTACH DATABASE ? AS source", new Object[] {databasePath});
    try {
      connection.beginTransaction();
      Object captured;
      try {
        captured = budget == null
            ? captureDatabaseStreaming(connection, "source", name, staging)
            : captureDatabase(connection, "source", name, budget);
      } catch (NeedsDatabaseImage | SQLiteBlobTooBigException image) {
        connection.endTransaction();
        File lockedImage = null;
        for (int attempt = 0; attempt < 3 && lockedImage == null; attempt++) {
          try (Cursor cursor =
              connection.rawQuery("PRAGMA source.wal_checkpoint(TRUNCATE)", null)) {
            if (!cursor.moveToFirst() || cursor.getInt(0) != 0) {
              throw new IOException("Database is not quiet enough to checkpoint for full backup.");
            }
          }
          connection.beginTransaction();
          try {
            if (hasWalBytes(databasePath)) continue;
            StructStat locked = Os.stat(databasePath);
            if (before.st_dev != locked.st_dev || before.st_ino != locked.st_ino) {
              throw new IOException("Database file changed before full backup.");
            }
            lockedImage = copyLockedImage(databaseFile, staging, locked.st_size);
            StructStat after = Os.stat(databasePath);
            if (hasWalBytes(databasePath) || after.st_dev != locked.st_dev
                || after.st_ino != locked.st_ino || after.st_size != locked.st_size) {
              throw new IOException("Database changed while copying its locked snapshot.");
            }
          } finally {
            connection.endTransaction();
          }
        }
        if (lockedImage == null) {
          throw new IOException("Database changed during full backup checkpoint.");
        }
        return snapshotImage(lockedImage, name, budget);
      } catch (Throwable failure) {
        connection.endTransaction();
        throw failure;
      }
      connection.endTransaction();
      return captured;
    } finally {
      connection.execSQL("DETACH DATABASE source");
    }
  }

  private static boolean hasWalBytes(String databasePath) throws IOException {
    try {
      return Files.size(new File(databasePath + "-wal").toPath()) != 0L;
    } catch (NoSuchFileException missing) {
      return false;
    }
  }

  private static File copyLockedImage(File databaseFile, File staging, long length)
      throws Exception {
    if (length < SQLITE_HEADER.length || length > MAX_ARCHIVE_BYTES) {
      throw new IOException("Database image exceeds full backup bounds.");
    }
    return copyDatabaseFile(databaseFile, staging, length);
  }

  private static File copyDatabaseFile(File databaseFile, File staging, long length)
      throws Exception {
    if (staging.getUsableSpace() < length + MAX_ITEM_BYTES) {
      throw new IOException("Insufficient free storage for full backup.");
    }
    File image = File.createTempFile("sqlite-image-", ".db", staging);
    Process process = new ProcessBuilder("/system/bin/toybox", "dd",
        "if=" + databaseFile.getCanonicalPath(), "bs=65536", "count=" + ((length + 65535L) / 65536L),
        "status=none").redirectOutput(image).start();
    try {
      long deadline = SystemClock.elapsedRealtime() + 60_000L;
      while (!process.waitFor(250L, TimeUnit.MILLISECONDS)) {
        if (SystemClock.elapsedRealtime() >= deadline) {
          throw new IOException("Timed out reading the locked database image.");
        }
        if (staging.getUsableSpace() < MAX_ITEM_BYTES) {
          throw new IOException("Insufficient free storage for full backup.");
        }
      }
      if (process.exitValue() != 0) throw new IOException("Cannot read the source database file.");
      if (image.length() != length) throw new IOException("Database file size changed during capture.");
    } finally {
      process.destroyForcibly();
    }
    ensureStagingBound(staging);
    return image;
  }

  private static JSONObject snapshotImage(File image, String name, CaptureBudget budget)
      throws Exception {
    long bytes = image.length();
    String digest = fileHash(image);
    verifyStagedImage(image, name, digest);
    Object data;
    if (budget == null) {
      data = new RawBase64File(image, bytes, digest, MAX_ARCHIVE_BYTES);
    } else {
      budget.add(bytes * 4L);
      byte[] compatibleBytes = readLimited(new FileInputStream(image), bytes, "database image");
      data = Base64.getEncoder().encodeToString(compatibleBytes);
      deleteExact(image);
    }
    JSONObject archived = new JSONObject()
        .put("bytes", bytes)
        .put("sha256", digest)
        .put("data", data);
    JSONObject asset = new JSONObject()
        .put("name", name)
        .put("encoding", SQLITE_IMAGE)
        .put("image", archived);
    asset.put("sha256", hash(asset, "sha256"));
    return asset;
  }

  private static void verifyStagedImage(File image, String name, String expectedDigest)
      throws Exception {
    if (!isSqlite(image)) throw new IOException("Database image integrity header failed.");
    try (SQLiteDatabase inspect = SQLiteDatabase.create(null)) {
      inspect.execSQL("ATTACH DATABASE ? AS image", new Object[] {image.getCanonicalPath()});
      try (Cursor cursor = inspect.rawQuery("PRAGMA image.integrity_check", null)) {
        if (!cursor.moveToFirst() || !"ok".equals(cursor.getString(0))
            || cursor.moveToNext()) {
          throw new IOException("Database image integrity check failed: " + name);
        }
      }
    }
    if (!expectedDigest.equals(fileHash(image))) {
      throw new IOException("Database image changed during integrity verification.");
    }
  }

  private static boolean hasLiveSqliteHeader(File file) throws Exception {
    if (file.length() < SQLITE_HEADER.length) return false;
    Process process = new ProcessBuilder("/system/bin/toybox", "dd",
        "if=" + file.getCanonicalPath(), "bs=16", "count=1", "status=none").start();
    try {
      if (!process.waitFor(5L, TimeUnit.SECONDS) || process.exitValue() != 0) {
        throw new IOException("Cannot read database header.");
      }
      byte[] header = readLimited(process.getInputStream(), SQLITE_HEADER.length, "database header");
      return Arrays.equals(header, SQLITE_HEADER);
    } finally {
      process.destroyForcibly();
    }
  }

  private static RawJsonFile captureDatabaseStreaming(SQLiteDatabase connection, String databaseName,
      String name, File staging) throws Exception {
    try (Cursor check = connection.rawQuery("PRAGMA " + quote(databaseName) + ".integrity_check", null)) {
      if (!check.moveToFirst() || !"ok".equals(check.getString(0)) || check.moveToNext()) {
        throw new IOException("Database integrity failed: " + name);
      }
    }
    JSONArray schema = new JSONArray();
    JSONArray tables = new JSONArray();
    try (Cursor cursor = connection.rawQuery("SELECT type,name,tbl_name,sql FROM "
        + quote(databaseName) + ".sqlite_master ORDER BY type,name", null)) {
      while (cursor.moveToNext()) {
        schema.put(new JSONObject()
            .put("type", cursor.getString(0))
            .put("name", cursor.getString(1))
            .put("table_name", cursor.getString(2))
            .put("sql", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3)));
      }
    }
    requireLogicalSchema(connection, databaseName, schema);
    for (int schemaIndex = 0; schemaIndex < schema.length(); schemaIndex++) {
      JSONObject definition = schema.getJSONObject(schemaIndex);
      if (!"table".equals(definition.getString("type"))) continue;
      String tableName = definition.getString("name");
      String tableSql = definition.optString("sql", "");
      JSONArray columns = new JSONArray();
      Set<String> columnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      try (Cursor columnCursor = connection.rawQuery("SELECT * FROM " + quote(databaseName)
          + "." + quote(tableName) + " LIMIT 0", null)) {
        for (String column : columnCursor.getColumnNames()) {
          columns.put(column);
          columnNames.add(column);
        }
      }
      String rowidColumn = "";
      if (!tableSql.toUpperCase(Locale.ROOT).contains("WITHOUT ROWID")) {
        for (String candidate : new String[] {"_rowid_", "rowid", "oid"}) {
          if (!columnNames.contains(candidate)) {
            rowidColumn = candidate;
            break;
          }
        }
        if (rowidColumn.isEmpty()) {
          throw new NeedsDatabaseImage();
        }
      }
      String from = " FROM " + quote(databaseName) + "." + quote(tableName);
      String orderBy = " ORDER BY " + (rowidColumn.isEmpty() ? columnList(columns) : quote(rowidColumn));
      long rowCount;
      try (Cursor countCursor = connection.rawQuery("SELECT COUNT(*)" + from, null)) {
        countCursor.moveToFirst();
        rowCount = countCursor.getLong(0);
      }
      File rows = new File(staging, "rows-" + UUID.randomUUID() + ".json");
      File rowids = new File(staging, "ids-" + UUID.randomUUID() + ".json");
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(new LimitedOutputStream(
          new FileOutputStream(rows), MAX_ARCHIVE_BYTES, rows), StandardCharsets.UTF_8))) {
        long actualRows = 0L;
        writer.write('[');
        try (Cursor cursor = connection.rawQuery("SELECT *" + from + orderBy, null)) {
          while (cursor.moveToNext()) {
            if (actualRows++ > 0) writer.write(',');
            writer.write('[');
            for (int column = 0; column < cursor.getColumnCount(); column++) {
              if (column > 0) writer.write(',');
              writeValue(cell(cursor, column), writer, null);
            }
            writer.write(']');
          }
        }
        writer.write(']');
        if (actualRows != rowCount) throw new IOException("Database changed during full backup.");
      }
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(new LimitedOutputStream(
          new FileOutputStream(rowids), MAX_ARCHIVE_BYTES, rowids), StandardCharsets.UTF_8))) {
        long actualRows = 0L;
        writer.write('[');
        if (!rowidColumn.isEmpty()) {
          try (Cursor cursor = connection.rawQuery("SELECT "
              + quote(rowidColumn) + from + orderBy, null)) {
            while (cursor.moveToNext()) {
              if (actualRows++ > 0) writer.write(',');
              writer.write(JSONObject.quote(Long.toString(cursor.getLong(0))));
            }
          }
          if (actualRows != rowCount) throw new IOException("Database row IDs changed during backup.");
        }
        writer.write(']');
      }
      tables.put(new JSONObject()
          .put("name", tableName)
          .put("columns", columns)
          .put("row_count", rowCount)
          .put("rowid_column", rowidColumn)
          .put("rows", new RawJsonFile(rows))
          .put("rowids", new RawJsonFile(rowids)));
      ensureStagingBound(staging);
    }
    JSONObject database = new JSONObject()
        .put("name", name)
        .put("schema", schema)
        .put("tables", tables)
        .put("user_version", pragma(connection, databaseName, "user_version"))
        .put("application_id", pragma(connection, databaseName, "application_id"));
    database.put("sha256", hash(database, "sha256"));
    File entry = new File(staging, "database-" + UUID.randomUUID() + ".json");
    try (LimitedOutputStream output = new LimitedOutputStream(
        new FileOutputStream(entry), MAX_ARCHIVE_BYTES, entry)) {
      writeJson(database, output, null);
    }
    return new RawJsonFile(entry);
  }

  static void writeJson(Object value, OutputStream target, String unsignedKey)
      throws Exception {
    Writer output = new BufferedWriter(new OutputStreamWriter(target, StandardCharsets.UTF_8));
    writeValue(value, output, unsignedKey);
    output.flush();
  }

  private static void deleteStagingDirectory(File directory) throws IOException {
    if (directory.getParentFile() == null
        || !directory.getCanonicalFile().getParentFile()
        .equals(directory.getParentFile().getCanonicalFile())) {
      throw new IOException("Backup staging directory escaped its workspace; no files removed.");
    }
    File[] children = directory.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory() || !child.getCanonicalFile().getParentFile()
          .equals(directory.getCanonicalFile())) {
        throw new IOException("Unexpected backup staging entry; preserved for investigation.");
      }
      deleteExact(child);
    }
    deleteExact(directory);
  }

  private static void cleanupAbandonedCaptureStages(Context context) throws IOException {
    File workspaceFile = workspace(context);
    File[] children = workspaceFile.listFiles();
    if (children == null) throw new IOException("Backup workspace unavailable.");
    for (File child : children) {
      if (child.isDirectory() && child.getName().matches("capture-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
        if (!child.getCanonicalFile().getParentFile().equals(workspaceFile.getCanonicalFile())) {
          throw new IOException("Backup staging directory escaped its workspace; no files removed.");
        }
        deleteStagingDirectory(child);
      }
    }
  }

  private static void checkWorkspaceBound(Context context) throws IOException {
    File workspaceFile = workspace(context);
    File[] children = workspaceFile.listFiles();
    if (children == null) throw new IOException("Backup workspace unavailable.");
    long bytes = 0L;
    for (File child : children) if (child.isFile()) bytes += child.length();
    if (bytes + MAX_ARCHIVE_BYTES > 2L * MAX_ARCHIVE_BYTES) {
      throw new IOException("Retained backup archives exceed the private recovery budget for a new snapshot. Complete or explicitly remove superseded jobs before capturing again.");
    }
  }

  private static void ensureStagingBound(File staging) throws IOException {
    File[] children = staging.listFiles();
    if (children == null) throw new IOException("Backup staging unavailable.");
    long bytes = 0L;
    for (File child : children) bytes += child.length();
    if (bytes > 3L * MAX_ARCHIVE_BYTES) {
      throw new IOException("Full backup exceeds its bounded streaming staging budget; no data omitted.");
    }
  }

  private static JSONArray stageReferencedAssets(Context context, JSONObject settings,
      File staging) throws Exception {
    TreeSet<String> paths = new TreeSet<>();
    JSONArray printers = settings.getJSONArray("receipt_printers");
    for (int i = 0; i < printers.length(); i++) {
      for (String key : new String[] {"header_logo_path", "footer_logo_path"}) {
        String path = printers.getJSONObject(i).optString(key);
        if (!path.isEmpty()) paths.add(path);
      }
    }
    JSONArray result = new JSONArray();
    for (String path : paths) {
      File temp = new File(staging, "asset-" + UUID.randomUUID());
      copyLimited(openAsset(context, path), temp, MAX_ITEM_BYTES);
      String digest = fileHash(temp);
      result.put(new JSONObject()
          .put("path", path)
          .put("bytes", temp.length())
          .put("sha256", digest)
          .put("data", new RawBase64File(temp, temp.length(), digest)));
      ensureStagingBound(staging);
    }
    return result;
  }

  private static InputStream openAsset(Context context, String path) throws Exception {
    InputStream input;
    if (path.startsWith("asset://")) input = context.getAssets().open(path.substring(8));
    else if (path.startsWith("content://")) {
      input = context.getContentResolver().openInputStream(Uri.parse(path));
    } else if (path.startsWith("file://")) {
      input = new FileInputStream(new File(Uri.parse(path).getPath()));
    } else if (new File(path).isAbsolute()) {
      input = new FileInputStream(new File(path));
    } else throw new IOException("Unsupported configured receipt asset path.");
    if (input == null) throw new IOException("Configured receipt asset is unavailable.");
    return input;
  }

  private static void verifyStagedAssets(Context context, JSONArray assets) throws Exception {
    for (int i = 0; i < assets.length(); i++) {
      JSONObject asset = assets.getJSONObject(i);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long bytes = 0L;
      try (InputStream input = openAsset(context, asset.getString("path"))) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
          bytes += read;
          itemLimit(bytes, "receipt image");
          digest.update(chunk, 0, read);
        }
      }
      if (bytes != asset.getLong("bytes")
          || !hex(digest.digest()).equals(asset.getString("sha256"))) {
        throw new IOException("Configured receipt image changed during backup.");
      }
    }
  }

  private static JSONArray stageDiagnostics(Context context, File staging) throws Exception {
    JSONArray result = new JSONArray();
    if (Build.VERSION.SDK_INT >= 30) {
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (manager == null) throw new IOException("Process diagnostics unavailable.");
      List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(
          context.getPackageName(), 0, 0);
      if (records.size() > 256) {
        throw new IOException("Error history exceeds supported capture limit; no reports omitted.");
      }
      for (ApplicationExitInfo record : records) {
        JSONObject item = new JSONObject()
            .put("timestamp_ms", record.getTimestamp())
            .put("process_name", record.getProcessName())
            .put("reason", record.getReason())
            .put("status", record.getStatus())
            .put("description", record.getDescription() == null ? JSONObject.NULL : record.getDescription())
            .put("importance", record.getImportance())
            .put("pss_kb", record.getPss())
            .put("rss_kb", record.getRss());
        InputStream trace = record.getTraceInputStream();
        if (trace != null) {
          File temp = new File(staging, "trace-" + UUID.randomUUID());
          copyLimited(trace, temp, MAX_ITEM_BYTES);
          String digest = fileHash(temp);
          item.put("trace_base64", new RawBase64File(temp, temp.length(), digest))
              .put("trace_sha256", digest);
          ensureStagingBound(staging);
        } else {
          item.put("trace_available", false);
        }
        result.put(item);
      }
    }
    return result;
  }

  private static File resolveCapturedFile(Context context, JSONObject entry) throws Exception {
    String root = entry.getString("root");
    String path = safeRelative(entry.getString("path"));
    File base;
    if ("private".equals(root)) base = new File(context.getApplicationInfo().dataDir);
    else if ("database_aux".equals(root)) base = context.getDatabasePath("core.db").getParentFile();
    else if (root.startsWith("external_files_")) {
      int index = Integer.parseInt(root.substring("external_files_".length()));
      File[] roots = context.getExternalFilesDirs(null);
      if (index < 0 || index >= roots.length || roots[index] == null) {
        throw new IOException("External storage changed during backup.");
      }
      base = roots[index];
    } else throw new IOException("Unknown backup storage root");
    File resolved = new File(base, path);
    if (!resolved.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
      throw new IOException("Backup path escaped its source root.");
    }
    return resolved;
  }

  private static void copyLimited(InputStream input, File target, long maxBytes) throws Exception {
    try (InputStream source = input) {
      try (LimitedOutputStream output = new LimitedOutputStream(
          new FileOutputStream(target), maxBytes, target)) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = source.read(chunk)) != -1) output.write(chunk, 0, read);
      }
    }
  }

  private static JSONObject captureDatabase(SQLiteDatabase db, String dbName, String name)
      throws Exception {
    return captureDatabase(db, dbName, name, new CaptureBudget());
  }

  private static JSONObject captureDatabase(SQLiteDatabase db, String dbName, String name,
      CaptureBudget budget) throws Exception {
    try (Cursor check = db.rawQuery("PRAGMA " + quote(dbName) + ".integrity_check", null)) {
      if (!check.moveToFirst() || !"ok".equals(check.getString(0))
          || check.moveToNext()) {
        throw new IOException("Database integrity check failed: " + name);
      }
    }
    JSONArray schema = new JSONArray();
    JSONArray tables = new JSONArray();
    try (Cursor cursor = db.rawQuery("SELECT type,name,tbl_name,sql FROM " + quote(dbName)
        + ".sqlite_master ORDER BY type,name", null)) {
      while (cursor.moveToNext()) {
        budget.add(512L + (cursor.isNull(3) ? 0L : cursor.getString(3).length() * 2L));
        schema.put(new JSONObject()
            .put("type", cursor.getString(0))
            .put("name", cursor.getString(1))
            .put("table_name", cursor.getString(2))
            .put("sql", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3)));
      }
    }
    requireLogicalSchema(db, dbName, schema);
    for (int i = 0; i < schema.length(); i++) {
      JSONObject object = schema.getJSONObject(i);
      if (!"table".equals(object.getString("type"))) continue;
      String table = object.getString("name");
      String createSql = object.optString("sql", "");
      JSONArray columns = new JSONArray();
      JSONArray rows = new JSONArray();
      JSONArray rowids = new JSONArray();
      String rowid = createSql.toUpperCase(Locale.ROOT).contains("WITHOUT ROWID") ? "" : "_rowid_";
      try (Cursor info = db.rawQuery("SELECT * FROM " + quote(dbName) + "."
          + quote(table) + " LIMIT 0", null)) {
        Set<String> columnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String column : info.getColumnNames()) {
          columns.put(column);
          columnNames.add(column);
        }
        if (!rowid.isEmpty()) {
          rowid = "_rowid_";
          for (String candidate : new String[] {"_rowid_", "rowid", "oid"}) {
            if (!columnNames.contains(candidate)) {
              rowid = candidate;
              break;
            }
          }
          if (columnNames.contains(rowid)) {
            throw new NeedsDatabaseImage();
          }
        }
      }
      String select = rowid.isEmpty() ? "*" : quote(rowid) + ", *";
      String order = rowid.isEmpty() ? columnList(columns) : quote(rowid);
      try (Cursor cursor = db.rawQuery("SELECT " + select + " FROM " + quote(dbName)
          + "." + quote(table) + (order.isEmpty() ? "" : " ORDER BY " + order), null)) {
        while (cursor.moveToNext()) {
          int base = rowid.isEmpty() ? 0 : 1;
          if (base == 1) rowids.put(Long.toString(cursor.getLong(0)));
          // Approximate JSON/object overhead conservatively; hostile cells are also bounded below.
          budget.add(160L);
          JSONArray row = new JSONArray();
          for (int c = base; c < cursor.getColumnCount(); c++) {
            JSONObject encoded = cell(cursor, c);
            budget.add(256L + (encoded.isNull("value") ? 0L
                : encoded.getString("value").length() * 2L));
            row.put(encoded);
          }
          rows.put(row);
        }
      }
      tables.put(new JSONObject().put("name", table).put("columns", columns)
          .put("rows", rows).put("row_count", rows.length())
          .put("rowid_column", rowid).put("rowids", rowids));
    }
    JSONObject out = new JSONObject()
        .put("name", name).put("schema", schema).put("tables", tables)
        .put("user_version", pragma(db, dbName, "user_version"))
        .put("application_id", pragma(db, dbName, "application_id"));
    out.put("sha256", hash(out, "sha256"));
    return out;
  }

  private static void requireLogicalSchema(SQLiteDatabase db, String dbName, JSONArray schema)
      throws Exception {
    for (int index = 0; index < schema.length(); index++) {
      JSONObject item = schema.getJSONObject(index);
      if (!"table".equals(item.getString("type"))) continue;
      String table = item.getString("name");
      String sql = item.optString("sql", "").toUpperCase(Locale.ROOT);
      if (sql.startsWith("CREATE VIRTUAL TABLE") || table.startsWith("sqlite_")
          && !"sqlite_sequence".equals(table)) {
        throw new NeedsDatabaseImage();
      }
      try (Cursor columns = db.rawQuery("PRAGMA " + quote(dbName) + ".table_xinfo("
          + quote(table) + ")", null)) {
        int hiddenIndex = columns.getColumnIndex("hidden");
        int nameIndex = columns.getColumnIndex("name");
        int implicitCount = 0;
        while (columns.moveToNext()) {
          if (hiddenIndex >= 0 && columns.getInt(hiddenIndex) != 0) {
            throw new NeedsDatabaseImage();
          }
          if (nameIndex >= 0 && Arrays.asList("_rowid_", "rowid", "oid")
              .contains(columns.getString(nameIndex).toLowerCase(Locale.ROOT))) {
            implicitCount++;
          }
        }
        if (implicitCount == 3 && !sql.contains("WITHOUT ROWID")) {
          throw new NeedsDatabaseImage();
        }
      }
    }
  }

  private static SQLiteDatabase openSnapshotConnection(File snapshotFile) throws IOException {
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(snapshotFile.getPath(), null,
        ignored -> {
          throw new SQLiteDatabaseCorruptException("Database integrity failed during full backup.");
        });
    try {
      try (Cursor busyTimeout = db.rawQuery("PRAGMA busy_timeout=5000", null)) {
        if (!busyTimeout.moveToFirst() || busyTimeout.getLong(0) != 5000L) {
          throw new IOException("Cannot configure bounded SQLite snapshot lock waiting.");
        }
      }
      return db;
    } catch (RuntimeException | IOException failure) {
      db.close();
      throw failure;
    }
  }

  private static long pragma(SQLiteDatabase db, String dbName, String name) {
    try (Cursor cursor = db.rawQuery("PRAGMA " + quote(dbName) + "." + name, null)) {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
    }
  }

  private static JSONObject cell(Cursor cursor, int column) throws Exception {
    String type;
    Object value = null;
    switch (cursor.getType(column)) {
      case Cursor.FIELD_TYPE_NULL:
        type = "null"; break;
      case Cursor.FIELD_TYPE_INTEGER:
        type = "integer"; value = Long.toString(cursor.getLong(column)); break;
      case Cursor.FIELD_TYPE_FLOAT:
        type = "float"; value = Double.toString(cursor.getDouble(column)); break;
      case Cursor.FIELD_TYPE_BLOB:
        byte[] blob = cursor.getBlob(column);
        if (blob.length > MAX_ITEM_BYTES) throw new NeedsDatabaseImage();
        type = "blob"; value = Base64.getEncoder().encodeToString(blob); break;
      default:
        String text = cursor.getString(column);
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_ITEM_BYTES) {
          throw new NeedsDatabaseImage();
        }
        type = "string"; value = text; break;
    }
    return new JSONObject().put("type", type).put("value", value == null ? JSONObject.NULL : value);
  }

  private static JSONArray capturePreferences(Context context) throws Exception {
    TreeSet<String> names = new TreeSet<>();
    File preferenceDirectory = new File(context.getApplicationInfo().dataDir, "shared_prefs");
    for (File file : inventoryDirectory(preferenceDirectory, true, "preferences")) {
      if (!file.isFile() || !file.canRead()) {
        throw new IOException("Cannot read preferences storage entry; full coverage cannot be established.");
      }
      String fileName = file.getName();
      int suffixLength;
      if (fileName.endsWith(".xml")) suffixLength = ".xml".length();
      else if (fileName.endsWith(".xml.bak")) suffixLength = ".xml.bak".length();
      else throw new IOException("Unknown preferences file: " + fileName);
      names.add(fileName.substring(0, fileName.length() - suffixLength));
    }
    // Known preference stores are always included, even when no file exists on disk.
    names.addAll(Arrays.asList("megal_epos_licence", "megal_lan_keyring_v1",
        "lan_approval_v1", "receipt_printer_network", "lan_join_choice",
        "lan_join_source", "lan_join_download", "megal_remote_update",
        "megal_epos_updates", "megal_responsiveness"));
    JSONArray result = new JSONArray();
    for (String name : names) {
      JSONObject values = new JSONObject();
      for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE)
          .getAll().entrySet()) {
        Object value = entry.getValue();
        String type;
        if (value instanceof String) type = "string";
        else if (value instanceof Boolean) type = "boolean";
        else if (value instanceof Integer) type = "int";
        else if (value instanceof Long) { type = "long"; value = value.toString(); }
        else if (value instanceof Float) { type = "float"; value = value.toString(); }
        else if (value instanceof Set) {
          TreeSet<String> sorted = new TreeSet<>();
          for (Object item : (Set<?>) value) {
            if (!(item instanceof String)) throw new IOException("Invalid preference set");
            sorted.add((String) item);
          }
          type = "set"; value = new JSONArray(sorted);
        } else throw new IOException("Unsupported preference value in " + name);
        values.put(entry.getKey(), new JSONObject().put("type", type).put("value", value));
      }
      result.put(new JSONObject().put("name", safeName(name)).put("values", values));
    }
    return result;
  }

  private static JSONArray captureFiles(Context context, boolean includeBytes,
      CaptureBudget budget) throws Exception {
    JSONArray result = new JSONArray();
    File data = new File(context.getApplicationInfo().dataDir);
    File[] children = data.listFiles();
    if (children == null) throw new IOException("Cannot inventory private application storage.");
    Arrays.sort(children, Comparator.comparing(File::getName));
    for (File child : children) {
      String name = child.getName();
      if (Arrays.asList("databases", "shared_prefs", "lib", "code_cache").contains(name)) continue;
      walk(child, data, "private", result, includeBytes, 0, budget);
    }
    File[] externalRoots = context.getExternalFilesDirs(null);
    for (int i = 0; i < externalRoots.length; i++) {
      File external = externalRoots[i];
      if (external == null) {
        throw new IOException("External application storage is unavailable; full coverage cannot be established.");
      }
      walk(external, external, "external_files_" + i, result, includeBytes, 0, budget);
    }
    return result;
  }

  private static File[] inventoryDirectory(File directory, boolean optional, String label)
      throws IOException {
    if (directory == null) {
      throw new IOException("Cannot inventory " + label + " storage.");
    }
    if (optional && !Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
      return new File[0];
    }
    if (!directory.isDirectory()) {
      throw new IOException("Cannot inventory " + label + " storage directory.");
    }
    File[] children = directory.listFiles();
    if (children == null) {
      throw new IOException("Cannot read " + label + " storage directory; full coverage cannot be established.");
    }
    Arrays.sort(children, Comparator.comparing(File::getName));
    return children;
  }

  private static void walk(File source, File root, String rootName, JSONArray target,
      boolean includeBytes, int depth, CaptureBudget budget) throws Exception {
    if (depth > 30) throw new IOException("Full backup directory nesting limit exceeded.");
    String rootPath = root.getCanonicalPath();
    String sourcePath = source.getCanonicalPath();
    if (!sourcePath.equals(rootPath) && !sourcePath.startsWith(rootPath + File.separator)) {
      throw new IOException("Full backup refuses linked storage outside its root: "
          + source.getName());
    }
    String relative = sourcePath.equals(rootPath) ? ""
        : sourcePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
    if (relative.equals("no_backup/" + WORKSPACE)
        || relative.startsWith("no_backup/" + WORKSPACE + "/")
        || relative.startsWith("cache/") && relative.toLowerCase(Locale.ROOT).endsWith(".apk")) {
      return;
    }
    if (source.isDirectory()) {
      File[] children = source.listFiles();
      if (children == null) throw new IOException("Cannot read backup directory: " + relative);
      Arrays.sort(children, Comparator.comparing(File::getName));
      for (File child : children) {
        walk(child, root, rootName, target, includeBytes, depth + 1, budget);
      }
    } else if (source.isFile()) {
      safeRelative(relative);
      budget.add((includeBytes ? source.length() * 3L : 0L) + 512L);
      itemLimit(source.length(), relative);
      JSONObject item = new JSONObject()
          .put("root", rootName)
          .put("path", relative);
      if (includeBytes) {
        byte[] bytes = readLimited(new FileInputStream(source), MAX_ITEM_BYTES, relative);
        item.put("bytes", bytes.length).put("sha256", digest(bytes))
            .put("data", Base64.getEncoder().encodeToString(bytes));
      } else {
        item.put("bytes", source.length()).put("sha256", fileHash(source));
      }
      target.put(item);
    } else {
      throw new IOException("Unsupported application storage entry: " + relative);
    }
  }

  private static void verifyExternalAssets(Context context, JSONArray assets) throws Exception {
    JSONObject settings = new JSONObject();
    JSONArray printers = new JSONArray();
    for (int i = 0; i < assets.length(); i++) {
      printers.put(new JSONObject().put("header_logo_path", assets.getJSONObject(i).getString("path")));
    }
    settings.put("receipt_printers", printers);
    if (!hash(assets, null).equals(hash(captureReferencedAssets(context, settings), null))) {
      throw new IOException("A configured receipt image changed during full backup; retry required.");
    }
  }

  private static JSONArray fileInventory(JSONArray files) throws Exception {
    JSONArray result = new JSONArray();
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      result.put(new JSONObject().put("root", file.getString("root"))
          .put("path", file.getString("path")).put("bytes", file.getLong("bytes"))
          .put("sha256", file.getString("sha256")));
    }
    return result;
  }

  private static JSONArray captureDiagnostics(Context context) throws Exception {
    JSONArray result = new JSONArray();
    if (Build.VERSION.SDK_INT >= 30) {
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (manager == null) throw new IOException("Process diagnostics service is unavailable.");
      List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(
          context.getPackageName(), 0, 0);
      if (records.size() > 256) {
        throw new IOException("System error history exceeds the full backup limit; no reports were omitted.");
      }
      for (ApplicationExitInfo record : records) {
        JSONObject item = new JSONObject()
            .put("timestamp_ms", record.getTimestamp())
            .put("process_name", record.getProcessName())
            .put("reason", record.getReason())
            .put("status", record.getStatus())
            .put("description", record.getDescription() == null ? JSONObject.NULL : record.getDescription())
            .put("importance", record.getImportance())
            .put("pss_kb", record.getPss())
            .put("rss_kb", record.getRss());
        InputStream stream = record.getTraceInputStream();
        if (stream != null) {
          byte[] trace = readLimited(stream, MAX_ITEM_BYTES, "process error trace");
          item.put("trace_base64", Base64.getEncoder().encodeToString(trace))
              .put("trace_sha256", digest(trace));
        } else item.put("trace_available", false);
        result.put(item);
      }
    }
    return result;
  }

  public static void validate(JSONObject manifest) throws Exception {
    if (!FORMAT.equals(manifest.getString("format")) || manifest.getInt("schema_version") != SCHEMA_VERSION) {
      throw new IOException("Unsupported full backup format.");
    }
    if (!hash(manifest, "integrity").equals(manifest.getJSONObject("integrity").getString("sha256"))) {
      throw new IOException("Full backup checksum failed.");
    }
    JSONObject source = manifest.getJSONObject("source");
    source.getString("package_name");
    source.getString("machine_hash");
    source.getInt("version_code");
    source.getString("version_name");
    if (Instant.parse(manifest.getString("capture_started_at"))
        .isAfter(Instant.parse(manifest.getString("captured_at")))) {
      throw new IOException("Invalid full backup capture window.");
    }
    Set<String> databaseNames = new HashSet<>();
    JSONArray databases = manifest.getJSONArray("databases");
    for (int i = 0; i < databases.length(); i++) {
      JSONObject database = databases.getJSONObject(i);
      String name = safeName(database.getString("name"));
      if (!databaseNames.add(name)) throw new IOException("Duplicate backup database.");
      if (!hash(database, "sha256").equals(database.getString("sha256"))) {
        throw new IOException("Database checksum failed: " + name);
      }
      if (database.has("encoding")) {
        if (!SQLITE_IMAGE.equals(database.getString("encoding"))) {
          throw new IOException("Unsupported full backup database encoding.");
        }
        verifiedImageBytes(database);
        continue;
      }
      database.getJSONArray("schema");
      JSONArray tables = database.getJSONArray("tables");
      Set<String> tableNames = new HashSet<>();
      for (int t = 0; t < tables.length(); t++) {
        JSONObject table = tables.getJSONObject(t);
        if (!tableNames.add(table.getString("name"))) throw new IOException("Duplicate database table");
        JSONArray columns = table.getJSONArray("columns");
        JSONArray rows = table.getJSONArray("rows");
        JSONArray rowids = table.getJSONArray("rowids");
        if (table.getInt("row_count") != rows.length()) {
          throw new IOException("Database row count mismatch");
        }
        boolean withoutRowid = table.getString("rowid_column").isEmpty();
        if (rowids.length() != (withoutRowid ? 0 : rows.length())) {
          throw new IOException("Database rowid count mismatch");
        }
        for (int r = 0; r < rows.length(); r++) {
          JSONArray row = rows.getJSONArray(r);
          if (row.length() != columns.length()) throw new IOException("Database column count mismatch");
          if (!withoutRowid) Long.parseLong(rowids.getString(r));
          for (int c = 0; c < row.length(); c++) decodeCell(row.getJSONObject(c));
        }
      }
    }
    for (String required : REQUIRED_DATABASES) {
      if (!databaseNames.contains(required)) {
        throw new IOException("Full backup lacks database: " + required);
      }
    }
    JSONObject coverage = manifest.getJSONObject("coverage");
    String auxMode = coverage.optString("database_aux_mode");
    if (!auxMode.isEmpty() && !DatabaseAuxSnapshot.MODE.equals(auxMode)) {
      throw new IOException("Unsupported database storage encoding.");
    }
    JSONArray files = manifest.getJSONArray("files");
    Set<String> fileRefs = new HashSet<>();
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      String path = safeRelative(file.getString("path"));
      String root = file.getString("root");
      if (!fileRefs.add(root + "/" + path)) throw new IOException("Duplicate backup file");
      if (DatabaseAuxSnapshot.MODE.equals(auxMode) && "database_aux".equals(root)
          && coveredBySqlite(path, databaseNames)) {
        throw new IOException("Database storage entry conflicts with a coordinated database.");
      }
      verifyBytes(file, "data");
    }
    JSONArray assets = manifest.getJSONArray("external_assets");
    for (int i = 0; i < assets.length(); i++) {
      JSONObject asset = assets.getJSONObject(i);
      byte[] bytes = Base64.getDecoder().decode(asset.getString("data"));
      itemLimit(bytes.length, "external asset");
      if (!digest(bytes).equals(asset.getString("sha256"))) throw new IOException("External asset checksum failed.");
    }
    JSONArray preferences = manifest.getJSONArray("preferences");
    Set<String> preferenceNames = new HashSet<>();
    for (int i = 0; i < preferences.length(); i++) {
      JSONObject preference = preferences.getJSONObject(i);
      if (!preferenceNames.add(safeName(preference.getString("name")))) {
        throw new IOException("Duplicate preference file");
      }
      JSONObject values = preference.getJSONObject("values");
      Iterator<String> keys = values.keys();
      while (keys.hasNext()) validatePreference(values.getJSONObject(keys.next()));
    }
    JSONArray diagnostics = manifest.getJSONArray("diagnostics");
    for (int i = 0; i < diagnostics.length(); i++) {
      JSONObject diagnostic = diagnostics.getJSONObject(i);
      if (diagnostic.has("trace_base64")) {
        byte[] bytes = Base64.getDecoder().decode(diagnostic.getString("trace_base64"));
        itemLimit(bytes.length, "trace");
        if (!digest(bytes).equals(diagnostic.getString("trace_sha256"))) {
          throw new IOException("Error trace checksum failed.");
        }
      }
    }
    manifest.getJSONObject("protected_state");
    if (coverage.getInt("database_count") != databases.length()
        || coverage.getInt("file_count") != files.length()
        || coverage.getInt("preference_count") != preferences.length()
        || coverage.getInt("external_asset_count") != assets.length()
        || coverage.getInt("diagnostic_count") != diagnostics.length()) {
      throw new IOException("Full backup coverage counts differ.");
    }
    if (!"STAGING_ONLY".equals(manifest.getJSONObject("recovery").getString("restore_mode"))
        || !manifest.getJSONObject("recovery").getBoolean("no_live_restore")) {
      throw new IOException("Unapproved full restore mode.");
    }
  }

  /** Validates the manifest, then restores its databases only into a new staging directory. */
  public static void restoreDatabasesToStaging(JSONObject manifest, File stagingDirectory)
      throws Exception {
    validate(manifest);
    restoreVerifiedDatabasesToStaging(manifest, stagingDirectory);
  }

  /** The caller must already have validated this manifest. */
  static void restoreVerifiedDatabasesToStaging(JSONObject manifest, File stagingDirectory)
      throws Exception {
    if (stagingDirectory.exists()) {
      throw new IOException("Recovery staging directory must be new; existing data will not be overwritten.");
    }
    File parent = stagingDirectory.getParentFile();
    if (parent == null || !parent.isDirectory()) {
      throw new IOException("Recovery staging parent is unavailable.");
    }
    if (!stagingDirectory.mkdir()) throw new IOException("Cannot create recovery staging directory.");
    File incompleteMarker = new File(stagingDirectory, "RECOVERY_INCOMPLETE");
    writeBytes(incompleteMarker,
        "Staging only; do not use for trading.".getBytes(StandardCharsets.UTF_8));
    JSONArray databases = manifest.getJSONArray("databases");
    for (int i = 0; i < databases.length(); i++) {
      JSONObject item = databases.getJSONObject(i);
      File target = new File(stagingDirectory, safeName(item.getString("name")));
      if (SQLITE_IMAGE.equals(item.optString("encoding"))) {
        writeBytes(target, verifiedImageBytes(item));
        verifyStagedImage(target, item.getString("name"),
            item.getJSONObject("image").getString("sha256"));
        continue;
      }
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(target, null);
      try {
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS android_metadata");
        JSONArray schema = item.getJSONArray("schema");
        for (int s = 0; s < schema.length(); s++) {
          JSONObject object = schema.getJSONObject(s);
          if ("table".equals(object.getString("type")) && !"sqlite_sequence".equals(object.getString("name"))) {
            executeSchema(db, object);
          }
        }
        JSONArray tables = item.getJSONArray("tables");
        for (int sequencePass = 0; sequencePass < 2; sequencePass++) {
          for (int t = 0; t < tables.length(); t++) {
            JSONObject table = tables.getJSONObject(t);
            boolean sequence = "sqlite_sequence".equals(table.getString("name"));
            if (sequence != (sequencePass == 1)) continue;
            if (sequence) db.execSQL("DELETE FROM sqlite_sequence");
            JSONArray columns = table.getJSONArray("columns");
            JSONArray rows = table.getJSONArray("rows");
            JSONArray rowids = table.getJSONArray("rowids");
            String rowidColumn = table.getString("rowid_column");
            String prefix = rowidColumn.isEmpty() ? "" : quote(rowidColumn) + ",";
            String[] marks = new String[columns.length()
                + (rowidColumn.isEmpty() ? 0 : 1)];
            Arrays.fill(marks, "?");
            try (SQLiteStatement insert = db.compileStatement("INSERT INTO "
                + quote(table.getString("name")) + " (" + prefix
                + columnList(columns) + ") VALUES (" + String.join(",", marks) + ")")) {
              for (int r = 0; r < rows.length(); r++) {
                insert.clearBindings();
                int offset = 0;
                if (!rowidColumn.isEmpty()) {
                  insert.bindLong(1, Long.parseLong(rowids.getString(r)));
                  offset = 1;
                }
                JSONArray row = rows.getJSONArray(r);
                for (int c = 0; c < row.length(); c++) {
                  bind(insert, c + offset + 1, decodeCell(row.getJSONObject(c)));
                }
                insert.executeInsert();
              }
            }
          }
        }
        for (String type : new String[] {"index", "view", "trigger"}) {
          for (int s = 0; s < schema.length(); s++) {
            JSONObject object = schema.getJSONObject(s);
            if (type.equals(object.getString("type")) && !object.isNull("sql")) executeSchema(db, object);
          }
        }
        db.execSQL("PRAGMA user_version=" + item.getLong("user_version"));
        db.execSQL("PRAGMA application_id=" + item.getLong("application_id"));
        db.setTransactionSuccessful();
        db.endTransaction();
        File roundtrip = new File(stagingDirectory, "roundtrip-" + UUID.randomUUID());
        if (!roundtrip.mkdir()) throw new IOException("Cannot stage database round-trip verification.");
        try {
          if (!captureDatabaseStreaming(db, "main", item.getString("name"), roundtrip)
              .sha.equals(hash(item, null))) {
            throw new IOException("Restored database differs from captured schema/rows: "
                + item.getString("name"));
          }
        } finally {
          deleteStagingDirectory(roundtrip);
        }
      } finally {
        if (db.inTransaction()) db.endTransaction();
        db.close();
      }
    }
    File manifestOut = new File(stagingDirectory, "full-recovery.json");
    try (OutputStream out = new FileOutputStream(manifestOut)) {
      writeJson(manifest, out, null);
    }
    writeBytes(new File(stagingDirectory, "STAGING_VERIFIED"),
        "Database round-trip verified. Not authorised for live restore; credentials/device identity require revalidation."
            .getBytes(StandardCharsets.UTF_8));
    deleteExact(incompleteMarker);
  }

  private static void executeSchema(SQLiteDatabase db, JSONObject object) throws Exception {
    String sql = object.getString("sql");
    String type = object.getString("type").toUpperCase(Locale.ROOT);
    String normalized = sql.trim().toUpperCase(Locale.ROOT);
    if (!normalized.startsWith("CREATE ") || !normalized.startsWith("CREATE " + type)
        && !normalized.startsWith("CREATE UNIQUE INDEX")) {
      throw new IOException("Unsupported recovery schema statement.");
    }
    if (normalized.contains("ATTACH ") || normalized.contains("DETACH ")
        || normalized.contains("LOAD_EXTENSION") || normalized.startsWith("CREATE VIRTUAL")) {
      throw new IOException("Unsafe recovery schema statement.");
    }
    db.execSQL(sql);
  }

  /** Writes only an immutable caller-selected job; retries never replace an existing archive pair. */
  public static synchronized Archive writeArchive(Context context, JSONObject manifest,
      String jobToken) throws Exception {
    validateToken(jobToken);
    Archive durable = loadArchive(context, jobToken);
    if (durable != null) return durable;
    validate(manifest);
    return persistArchive(context, manifest, jobToken);
  }

  private static Archive persistArchive(Context context, JSONObject manifest, String jobToken)
      throws Exception {
    File workspaceFile = workspace(context);
    File archive = new File(workspaceFile, jobToken + ".json.gz");
    File archiveTemporary = new File(workspaceFile, jobToken + ".part");
    try (FileOutputStream output = new FileOutputStream(archiveTemporary);
        LimitedOutputStream bounded = new LimitedOutputStream(output, MAX_ARCHIVE_BYTES,
            archiveTemporary);
        GZIPOutputStream gzip = new GZIPOutputStream(bounded);
        LimitedOutputStream jsonBounded = new LimitedOutputStream(gzip, MAX_ARCHIVE_BYTES)) {
      writeJson(manifest, jsonBounded, null);
      jsonBounded.flush();
      gzip.finish();
      output.getFD().sync();
    } catch (Exception failure) {
      deleteExact(archiveTemporary);
      throw failure;
    }
    if (archive.exists()) {
      throw new IOException("A full backup archive exists without a valid receipt; refusing to replace an immutable job.");
    }
    JSONObject receipt = new JSONObject()
        .put("format", FORMAT)
        .put("schema_version", SCHEMA_VERSION)
        .put("source", manifest.getJSONObject("source"))
        .put("capture_started_at", manifest.getString("capture_started_at"))
        .put("captured_at", manifest.getString("captured_at"))
        .put("compression", "gzip")
        .put("archive_format", "json")
        .put("archive_bytes", archiveTemporary.length())
        .put("archive_sha256", fileHash(archiveTemporary))
        .put("chunk_size", CHUNK_SIZE)
        .put("chunk_count", (archiveTemporary.length() + CHUNK_SIZE - 1L) / CHUNK_SIZE)
        .put("coverage", manifest.getJSONObject("coverage"));
    File receiptFile = new File(workspaceFile, jobToken + ".manifest.json");
    File receiptTemporary = new File(workspaceFile, jobToken + ".manifest.part");
    writeBytes(receiptTemporary, receipt.toString().getBytes(StandardCharsets.UTF_8));
    if (!archiveTemporary.renameTo(archive)) {
      throw new IOException("Cannot save full backup archive; complete staging pair retained for retry.");
    }
    if (!receiptTemporary.renameTo(receiptFile)) {
      throw new IOException("Cannot save full backup receipt; archive retained for recovery.");
    }
    return new Archive(archive, receipt);
  }

  public static synchronized Archive loadArchive(Context context, String jobToken) throws Exception {
    validateToken(jobToken);
    File workspaceFile = workspace(context);
    File archive = new File(workspaceFile, jobToken + ".json.gz");
    File receipt = new File(workspaceFile, jobToken + ".manifest.json");
    File archiveTemporary = new File(workspaceFile, jobToken + ".part");
    File receiptTemporary = new File(workspaceFile, jobToken + ".manifest.part");
    if (!archive.exists() && !receipt.exists() && !receiptTemporary.exists()) return null;
    File archiveCandidate = archive.isFile() ? archive : archiveTemporary;
    File receiptCandidate = receipt.isFile() ? receipt : receiptTemporary;
    if (!archiveCandidate.isFile() || !receiptCandidate.isFile()) {
      throw new IOException("Full backup archive/receipt is incomplete; preserve it for recovery instead of recapturing this job.");
    }
    byte[] receiptBytes = readLimited(new FileInputStream(receiptCandidate), 1024L * 1024L,
        "backup receipt");
    JSONObject receiptJson = new JSONObject(new String(receiptBytes, StandardCharsets.UTF_8));
    if (!FORMAT.equals(receiptJson.getString("format"))
        || receiptJson.getInt("schema_version") != SCHEMA_VERSION
        || !"gzip".equals(receiptJson.getString("compression"))
        || !"json".equals(receiptJson.getString("archive_format"))
        || archiveCandidate.length() < 1 || archiveCandidate.length() > MAX_ARCHIVE_BYTES
        || archiveCandidate.length() != receiptJson.getLong("archive_bytes")
        || !fileHash(archiveCandidate).equals(receiptJson.getString("archive_sha256"))
        || receiptJson.getInt("chunk_size") != CHUNK_SIZE
        || receiptJson.getLong("chunk_count") != (archiveCandidate.length() + CHUNK_SIZE - 1L) / CHUNK_SIZE) {
      throw new IOException("Saved full backup archive failed integrity checks.");
    }
    JSONObject source = receiptJson.getJSONObject("source");
    if (!context.getPackageName().equals(source.getString("package_name"))
        || !LicenseManager.machineCode(context).equals(source.getString("machine_hash"))) {
      throw new IOException("Saved full backup belongs to another device identity.");
    }
    if (!archiveCandidate.equals(archive) && !archiveCandidate.renameTo(archive)) {
      throw new IOException("Cannot finish durable full backup archive.");
    }
    if (!receiptCandidate.equals(receipt) && !receiptCandidate.renameTo(receipt)) {
      throw new IOException("Cannot finish durable full backup receipt.");
    }
    return new Archive(archive, receiptJson);
  }

  public static synchronized void discardArchive(Context context, String jobToken) throws Exception {
    validateToken(jobToken);
    File workspaceFile = workspace(context);
    for (String suffix : new String[] {
        ".json.gz", ".manifest.json", ".part", ".manifest.part"
    }) {
      deleteExact(new File(workspaceFile, jobToken + suffix));
    }
  }

  private static void validatePreference(JSONObject value) throws Exception {
    switch (value.getString("type")) {
      case "boolean":
        if (!(value.get("value") instanceof Boolean)) throw new IOException("Invalid Boolean preference");
        break;
      case "int": Integer.parseInt(value.get("value").toString()); break;
      case "long": Long.parseLong(value.getString("value")); break;
      case "float": Float.parseFloat(value.getString("value")); break;
      case "string": value.getString("value"); break;
      case "set":
        JSONArray set = value.getJSONArray("value");
        for (int i = 0; i < set.length(); i++) set.getString(i);
        break;
      default: throw new IOException("Unknown preference type");
    }
  }

  private static Object decodeCell(JSONObject cell) throws Exception {
    switch (cell.getString("type")) {
      case "null":
        if (!cell.isNull("value")) throw new IOException("Invalid null cell");
        return null;
      case "integer": return Long.valueOf(cell.getString("value"));
      case "float":
        double value = Double.parseDouble(cell.getString("value"));
        if (!Double.isFinite(value)) throw new IOException("Non-finite database value");
        return value;
      case "string":
        String text = cell.getString("value");
        itemLimit(text.getBytes(StandardCharsets.UTF_8).length, "database text");
        return text;
      case "blob":
        byte[] blob = Base64.getDecoder().decode(cell.getString("value"));
        itemLimit(blob.length, "database blob");
        return blob;
      default: throw new IOException("Unknown database cell type");
    }
  }

  private static void bind(SQLiteStatement statement, int index, Object value) {
    if (value == null) statement.bindNull(index);
    else if (value instanceof Long) statement.bindLong(index, (Long) value);
    else if (value instanceof Double) statement.bindDouble(index, (Double) value);
    else if (value instanceof byte[]) statement.bindBlob(index, (byte[]) value);
    else statement.bindString(index, (String) value);
  }

  private static byte[] verifiedImageBytes(JSONObject item) throws Exception {
    JSONObject image = item.getJSONObject("image");
    long bytes = image.getLong("bytes");
    String data = image.getString("data");
    if (bytes < SQLITE_HEADER.length || bytes > MAX_ARCHIVE_BYTES
        || data.length() != ((2L + bytes) / 3L) * 4L) {
      throw new IOException("Invalid backup database image size.");
    }
    byte[] image4k = Base64.getDecoder().decode(data);
    if (image4k.length != bytes
        || !Arrays.equals(Arrays.copyOf(image4k, SQLITE_HEADER.length), SQLITE_HEADER)
        || !digest(image4k).equals(image.getString("sha256"))) {
      throw new IOException("Backup database image checksum or header failed.");
    }
    return image4k;
  }

  private static void verifyBytes(JSONObject entry, String key) throws Exception {
    byte[] bytes = Base64.getDecoder().decode(entry.getString(key));
    itemLimit(bytes.length, "file");
    if (bytes.length != entry.getLong("bytes") || !digest(bytes).equals(entry.getString("sha256"))) {
      throw new IOException("Backup file checksum failed.");
    }
  }

  private static String columnList(JSONArray columns) throws Exception {
    List<String> quoted = new ArrayList<>();
    for (int i = 0; i < columns.length(); i++) quoted.add(quote(columns.getString(i)));
    return String.join(",", quoted);
  }

  private static String quote(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  private static String safeName(String value) throws IOException {
    if (value.isEmpty() || value.equals(".") || value.equals("..") || value.indexOf('/') >= 0
        || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0)
      throw new IOException("Unsafe backup name.");
    return value;
  }

  private static String safeRelative(String value) throws IOException {
    if (value.isEmpty() || value.startsWith("/") || value.indexOf('\\') >= 0
        || value.indexOf(':') >= 0) throw new IOException("Unsafe backup file path.");
    for (String part : value.split("/")) safeName(part);
    return value;
  }

  private static boolean auxiliaryDatabaseFile(String name) {
    return name.endsWith("-wal") || name.endsWith("-shm") || name.endsWith("-journal");
  }

  private static boolean isSqlite(File file) throws IOException {
    if (!file.isFile()) return false;
    byte[] header = new byte[16];
    try (InputStream input = new FileInputStream(file)) {
      return input.read(header) == 16 && Arrays.equals(header, SQLITE_HEADER);
    }
  }

  private static void itemLimit(long bytes, String name) throws IOException {
    if (bytes > MAX_ITEM_BYTES) {
      throw new IOException("Full backup item exceeds 16 MiB: " + name + ". No item was omitted.");
    }
  }

  private static final class DatabaseAuxSnapshot {
    static final String MODE = "verified_raw_file_set_v1";
    private final File root;
    private final Set<String> sqliteNames;
    private final Map<String, String> inventory;
    private final JSONArray entries = new JSONArray();

    private DatabaseAuxSnapshot(File root, Set<String> sqliteNames) throws Exception {
      this.root = root;
      this.sqliteNames = new HashSet<>(sqliteNames);
      inventory = inventory();
    }

    static DatabaseAuxSnapshot capture(Context context, Map<String, File> databases,
        File staging, CaptureBudget budget) throws Exception {
      DatabaseAuxSnapshot snapshot = new DatabaseAuxSnapshot(
          context.getDatabasePath("core.db").getParentFile(), databases.keySet());
      for (String relative : snapshot.inventory.keySet()) {
        File source = new File(snapshot.root, relative);
        if (source.isDirectory()) continue;
        long bytes = source.length();
        itemLimit(bytes, "database storage file");
        if (budget != null) budget.add(bytes * 4L + 512L);
        File image = copyDatabaseFile(source, staging, bytes);
        String digest = fileHash(image);
        Object data = budget == null
            ? new RawBase64File(image, bytes, digest)
            : Base64.getEncoder().encodeToString(readLimited(new FileInputStream(image),
                MAX_ITEM_BYTES, "database storage file"));
        if (budget != null) deleteExact(image);
        snapshot.entries.put(new JSONObject()
            .put("root", "database_aux")
            .put("path", relative)
            .put("bytes", bytes)
            .put("sha256", digest)
            .put("data", data));
      }
      snapshot.checkInventory();
      return snapshot;
    }

    void appendTo(JSONArray files) throws Exception {
      for (int i = 0; i < entries.length(); i++) files.put(entries.getJSONObject(i));
    }

    void verify() throws Exception {
      checkInventory();
      for (int i = 0; i < entries.length(); i++) {
        JSONObject expected = entries.getJSONObject(i);
        File source = new File(root, expected.getString("path"));
        Process process = new ProcessBuilder("/system/bin/toybox", "sha256sum",
            source.getAbsolutePath()).start();
        try {
          if (!process.waitFor(60L, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("Cannot verify the database storage file.");
          }
          String digest = new String(readLimited(process.getInputStream(), 8192,
              "database digest"), StandardCharsets.UTF_8);
          if (digest.length() < 65 || !digest.substring(0, 64).equals(expected.getString("sha256"))) {
            throw new IOException("Database storage file contents changed during capture.");
          }
        } finally {
          process.destroyForcibly();
        }
      }
      checkInventory();
    }

    private Map<String, String> inventory() throws Exception {
      TreeMap<String, String> result = new TreeMap<>();
      for (File child : inventoryDirectory(root, false, "database")) {
        String name = safeName(child.getName());
        if (coveredBySqlite(name, sqliteNames)) {
          if (!child.isFile()) throw new DatabaseEntryFailure(DatabaseEntryKind.SPECIAL_FILE);
          continue;
        }
        inventoryEntry(child, name, 0, result);
      }
      return result;
    }

    private void inventoryEntry(File source, String relative, int depth,
        Map<String, String> target) throws Exception {
      if (depth > 30 || target.size() >= 100_000) {
        throw new IOException("Database storage inventory exceeds its bounds.");
      }
      safeRelative(relative);
      StructStat status = Os.lstat(source.getAbsolutePath());
      if (OsConstants.S_ISLNK(status.st_mode)) {
        throw new DatabaseEntryFailure(DatabaseEntryKind.SYMLINK);
      }
      if (!OsConstants.S_ISREG(status.st_mode) && !OsConstants.S_ISDIR(status.st_mode)) {
        throw new DatabaseEntryFailure(DatabaseEntryKind.SPECIAL_FILE);
      }
      String modified = Files.getLastModifiedTime(source.toPath(), LinkOption.NOFOLLOW_LINKS).toString();
      String changed = Build.VERSION.SDK_INT >= 27
          ? status.st_ctim.tv_sec + "." + status.st_ctim.tv_nsec : Long.toString(status.st_ctime);
      target.put(relative, status.st_dev + "/" + status.st_ino + "/" + status.st_mode
          + "/" + status.st_size + "/" + modified + "/" + changed);
      if (OsConstants.S_ISDIR(status.st_mode)) {
        for (File child : inventoryDirectory(source, false, "database")) {
          inventoryEntry(child, relative + "/" + safeName(child.getName()), depth + 1, target);
        }
      }
    }

    private void checkInventory() throws Exception {
      if (!inventory.equals(inventory())) {
        throw new IOException("Database storage file set changed during capture.");
      }
    }
  }

  private enum DatabaseEntryKind { SYMLINK, SPECIAL_FILE }

  private static final class DatabaseEntryFailure extends IOException {
    final DatabaseEntryKind kind;

    DatabaseEntryFailure(DatabaseEntryKind kind) {
      super("Unsupported database storage entry.");
      this.kind = kind;
    }
  }

  public static String safeFailureReason(Throwable failure) {
    for (int i = 0; failure != null && i < 8; i++, failure = failure.getCause()) {
      if (failure instanceof DatabaseEntryFailure) return "DATABASE_UNSUPPORTED";
      String message = String.valueOf(failure.getMessage()).toLowerCase(Locale.ROOT);
      if (message.contains("exceed") || message.contains("budget") || message.contains("too big")
          || failure instanceof OutOfMemoryError) return "CAPTURE_LIMIT";
      if (failure instanceof GeneralSecurityException
          || message.contains("keystore") || message.contains("protected licence")
          || message.contains("wrapping key")) return "PROTECTED_STATE";
      if (failure instanceof SocketException
          || failure instanceof SocketTimeoutException
          || failure instanceof UnknownHostException) return "NETWORK_FAILED";
      if (failure instanceof SQLiteDatabaseLockedException
          || failure instanceof SQLiteTableLockedException
          || message.contains("changed") || message.contains("quiet")
          || message.contains("another device identity")) return "CAPTURE_CHANGED";
      if (message.contains("opaque database") || message.contains("generated-column")
          || message.contains("virtual table") || message.contains("internal table")
          || message.contains("does not yet support table")
          || message.contains("ten databases") || message.contains("ten attached databases")
          || message.contains("unshadowed rowid")) return "DATABASE_UNSUPPORTED";
      if (message.contains("integrity") || message.contains("checksum") || message.contains("corrupt")
          || message.contains("malformed") || message.contains("differs from captured")
          || message.contains("incomplete")) return "INTEGRITY_FAILED";
      if (message.contains("receipt image") || message.contains("receipt asset")
          || message.contains("configured asset")) return "ASSET_UNAVAILABLE";
      if (failure instanceof IOException) return "STORAGE_UNAVAILABLE";
    }
    return "CAPTURE_FAILED";
  }

  static JSONObject safeDatabaseFailureDetail(Throwable failure) throws JSONException {
    for (int i = 0; failure != null && i < 8; i++, failure = failure.getCause()) {
      if (!(failure instanceof DatabaseEntryFailure)) continue;
      return new JSONObject().put("kind",
          ((DatabaseEntryFailure) failure).kind.name());
    }
    return null;
  }

  private static final class CaptureBudget {
    final long limit = Math.min(48L * 1024L * 1024L,
        Math.max(4L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 5L));
    long used;

    void add(long bytes) throws IOException {
      if (bytes < 0 || bytes > limit - used) {
        throw new IOException("Full backup exceeds this till's safe capture-memory budget. Nothing was omitted; a streaming capture is required for this dataset.");
      }
      used += bytes;
    }
  }

  private static final class RawJsonFile {
    final File file;
    final String sha;

    RawJsonFile(File file) throws Exception {
      this.file = file;
      sha = fileHash(file);
    }
  }

  private static final class RawBase64File {
    final File file;
    final long bytes;
    final String sha;
    final long limit;

    RawBase64File(File file, long bytes, String sha) {
      this(file, bytes, sha, MAX_ITEM_BYTES);
    }

    RawBase64File(File file, long bytes, String sha, long limit) {
      this.file = file;
      this.bytes = bytes;
      this.sha = sha;
      this.limit = limit;
    }
  }

  private static final class NeedsDatabaseImage extends IOException {
  }

  private static byte[] readLimited(InputStream source, long maxBytes, String name)
      throws IOException {
    try (InputStream input = source) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int read;
      while ((read = input.read(chunk)) != -1) {
        if ((long) output.size() + read > maxBytes) {
          throw new IOException("Full backup size limit exceeded: " + name
              + ". No data was omitted.");
        }
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  private static File workspace(Context context) throws IOException {
    File directory = new File(context.getNoBackupFilesDir(), WORKSPACE);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create private full backup workspace.");
    }
    return directory;
  }

  private static void validateToken(String token) throws IOException {
    if (token == null || !token.matches("[a-f0-9]{64}")) {
      throw new IOException("Invalid full backup job token.");
    }
  }

  private static void deleteExact(File file) throws IOException {
    if (file.exists() && !file.delete()) {
      throw new IOException("Cannot remove private backup staging file: " + file.getName());
    }
  }

  private static void writeBytes(File file, byte[] bytes) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
      output.getFD().sync();
    }
  }

  private static String digest(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static String fileHash(File file) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) md.update(buffer, 0, read);
    }
    return hex(md.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return hex.toString();
  }

  private static String hash(Object value, String excluding) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (DigestOutputStream digested = new DigestOutputStream(new OutputStream() {
      @Override public void write(int value) { }
      @Override public void write(byte[] buffer, int offset, int length) { }
    }, digest); LimitedOutputStream hashOnly = new LimitedOutputStream(
        digested, MAX_ARCHIVE_BYTES)) {
      writeJson(value, hashOnly, excluding);
    }
    return hex(digest.digest());
  }

  private static final class LimitedOutputStream extends FilterOutputStream {
    private final long limit;
    private final File disk;
    private long bytes;
    private long nextDiskCheck;

    LimitedOutputStream(OutputStream output, long limit) {
      this(output, limit, null);
    }

    LimitedOutputStream(OutputStream output, long limit, File disk) {
      super(output);
      this.limit = limit;
      this.disk = disk;
    }

    @Override public void write(int value) throws IOException {
      check(1);
      out.write(value);
    }

    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
      check(length);
      out.write(buffer, offset, length);
    }

    private void check(int length) throws IOException {
      if (length > limit - bytes) {
        throw new IOException("Full backup exceeds its size limit; no partial backup was accepted.");
      }
      if (disk != null && bytes >= nextDiskCheck) {
        if (disk.getUsableSpace() < MAX_ITEM_BYTES) {
          throw new IOException("Insufficient free storage for full backup; trading storage reserve preserved.");
        }
        nextDiskCheck = bytes + 1024L * 1024L;
      }
      bytes += length;
    }
  }

  private static void writeValue(Object value, Writer output, String excluding) throws Exception {
    if (value instanceof RawJsonFile) {
      RawJsonFile raw = (RawJsonFile) value;
      MessageDigest check = MessageDigest.getInstance("SHA-256");
      try (Reader input = new InputStreamReader(new DigestInputStream(
          new FileInputStream(raw.file), check), StandardCharsets.UTF_8)) {
        char[] buffer = new char[8192];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      }
      if (!hex(check.digest()).equals(raw.sha)) {
        throw new IOException("Streamed database snapshot changed before archiving.");
      }
    } else if (value instanceof RawBase64File) {
      RawBase64File raw = (RawBase64File) value;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long bytes = 0L;
      output.write('"');
      try (InputStream input = new FileInputStream(raw.file)) {
        byte[] buffer = new byte[24 * 1024];
        while (true) {
          int read = 0;
          while (read < buffer.length) {
            int next = input.read(buffer, read, buffer.length - read);
            if (next == -1) break;
            read += next;
          }
          if (read == 0) break;
          bytes += read;
          if (bytes > raw.limit) {
            throw new IOException("Streamed file exceeds full backup bounds.");
          }
          digest.update(buffer, 0, read);
          String encoded = JSONObject.quote(Base64.getEncoder().encodeToString(
              read == buffer.length ? buffer : Arrays.copyOf(buffer, read)));
          output.write(encoded, 1, encoded.length() - 2);
        }
      }
      output.write('"');
      if (bytes != raw.bytes || !hex(digest.digest()).equals(raw.sha)) {
        throw new IOException("Application file changed while full backup was being sealed.");
      }
    } else if (value == null || value == JSONObject.NULL) output.write("null");
    else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      TreeSet<String> keys = new TreeSet<>();
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (!key.equals(excluding)) keys.add(key);
      }
      output.write('{');
      boolean first = true;
      for (String key : keys) {
        if (!first) output.write(',');
        first = false;
        output.write(JSONObject.quote(key));
        output.write(':');
        writeValue(object.get(key), output, null);
      }
      output.write('}');
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      output.write('[');
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) output.write(',');
        writeValue(array.get(i), output, null);
      }
      output.write(']');
    } else if (value instanceof String) output.write(JSONObject.quote((String) value));
    else if (value instanceof Boolean) output.write(value.toString());
    else if (value instanceof Number) output.write(JSONObject.numberToString((Number) value));
    else throw new IOException("Unsupported backup JSON value.");
  }
}
