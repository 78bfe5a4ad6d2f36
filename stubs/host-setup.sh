#!/usr/bin/env bash
# Points the app's fixed server hosts at this machine and runs the stand-ins of stubs/server.
#   bash stubs/host-setup.sh start   makes (once) under target/standin/ a certificate for the six
#                                    hosts, a trust store and a hosts file, compiles the stand-ins,
#                                    and starts the HTTPS stand-in (127.0.0.1:443, needs root) and
#                                    the printer stand-in (127.0.0.1:$PRINTER_PORT, default 9100)
#   bash stubs/host-setup.sh stop    stops the processes that start recorded in target/standin/*.pid
#   bash stubs/host-setup.sh args    prints the JVM options for the app's JVM (the Maven profile
#                                    "standins" passes the same ones to the tests)
# Optional settings: UPDATES_DIR (folder with android-update-pos.json and the package file; by
# default one that offers nothing newer), MIGRATION_ARCHIVE and MIGRATION_MANIFEST (where the
# migration stand-in reads, at each request, a TillFullBackup archive .json.gz and its
# .manifest.json; by default target/standin/migration/backup.json.gz and backup.manifest.json),
# PRINTER_PORT.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=target/standin
PASS=standin-store
HOSTS="www.vendor.example www.pos-updates.example till-transfer.example www.pos-vendor.example api.dojo.tech api.sumup.com"

args() {
  echo "-Djdk.net.hosts.file=$PWD/$DIR/hosts -Djavax.net.ssl.trustStore=$PWD/$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
}

setup() {
  mkdir -p "$DIR"
  if [ ! -f "$DIR/truststore.p12" ]; then
    rm -f "$DIR/server.p12" "$DIR/server.crt"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-in servers" \
      -ext "SAN=$(printf 'dns:%s,' $HOSTS | sed 's/,$//')" \
      -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias standin -keystore "$DIR/server.p12" -storepass "$PASS" -file "$DIR/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias standin -file "$DIR/server.crt" \
      -keystore "$DIR/truststore.p12.part" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
    mv "$DIR/truststore.p12.part" "$DIR/truststore.p12"
  fi
  # localhost and this machine's own name stay resolvable for code that looks them up.
  { echo "127.0.0.1 localhost $(hostname)"; echo "127.0.0.1 $HOSTS"; } > "$DIR/hosts"
  if [ -z "${UPDATES_DIR:-}" ]; then
    # The installed version (168) and a placeholder package: the app finds nothing newer to fetch.
    mkdir -p "$DIR/updates"
    echo "Stand-in placeholder: the installed version, not a package to install." > "$DIR/updates/megal-epos-2.067.apk"
    sum=$(sha256sum "$DIR/updates/megal-epos-2.067.apk" | cut -d' ' -f1)
    printf '{"version_code":168,"version_name":"2.067","apk_url":"https://www.pos-updates.example/downloads/megal-epos-2.067.apk","sha256":"%s","notes":"No newer version."}\n' \
      "$sum" > "$DIR/updates/android-update-pos.json"
  fi
  rm -rf "$DIR/classes"
  javac -d "$DIR/classes" $(find stubs/server/src/main/java -name '*.java')
}

# Waits for the process whose pid file is $1 to listen on port $2.
wait_port() {
  for _ in $(seq 1 100); do
    kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null || break
    (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "The $1 stand-in did not start listening on port $2:" >&2
  cat "$DIR/$1.log" >&2
  stop
  return 1
}

start() {
  stop
  setup
  java -cp "$DIR/classes" standin.StandInServer --keystore "$DIR/server.p12" --storepass "$PASS" \
    --updates "${UPDATES_DIR:-$DIR/updates}" --backoffice "$DIR/backoffice" \
    --migration-archive "${MIGRATION_ARCHIVE:-$PWD/$DIR/migration/backup.json.gz}" \
    --migration-manifest "${MIGRATION_MANIFEST:-$PWD/$DIR/migration/backup.manifest.json}" \
    > "$DIR/server.log" 2>&1 &
  echo $! > "$DIR/server.pid"
  java -cp "$DIR/classes" standin.PrinterStandIn "${PRINTER_PORT:-9100}" "$DIR/printer.bin" > "$DIR/printer.log" 2>&1 &
  echo $! > "$DIR/printer.pid"
  wait_port server 443
  wait_port printer "${PRINTER_PORT:-9100}"
  echo "Stand-ins running (pids $(cat "$DIR/server.pid") $(cat "$DIR/printer.pid")); JVM options: $(args)"
}

stop() {
  for name in server printer; do
    if [ -f "$DIR/$name.pid" ]; then
      pid=$(cat "$DIR/$name.pid")
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      rm -f "$DIR/$name.pid"
    fi
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  args) args ;;
  *) echo "usage: $0 start|stop|args" >&2; exit 2 ;;
esac
