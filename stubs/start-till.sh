#!/usr/bin/env bash
# The start command: brings up the stand-ins (stubs/host-setup.sh), then starts the till under
# Robolectric, the app's host, as Android does (the manifest's Application, then the launcher
# activity). It prints each screen's text and saves the last one to target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/host-setup.sh start
trap 'bash stubs/host-setup.sh stop' EXIT
mvn -q test -Pstandins -Dtest='MainActivityTest#freshTillOffersTransferThenTheLicenceServerRefusesActivation' \
  -Dsurefire.failIfNoSpecifiedTests=false
echo "Screenshot: target/start-screen.png"
