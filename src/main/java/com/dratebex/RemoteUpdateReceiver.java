/*
 * Handles two broadcasts. One is this app's own package replacement. The other is a
 * package-installer session result, matched against the token and session id stored by
 * RemoteUpdateState. Each path writes a status through RemoteUpdateState. report then sends it to
 * the back office on a background thread, while goAsync keeps the broadcast alive.
 */
package com.dratebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

/** Records the Android package-installer result and reports it to the back office. */
public final class RemoteUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = RemoteUpdateState.prefs(context);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            if (preferences.getLong("version", 0L) > 0L && BuildConfig.VERSION_CODE >= preferences.getLong("version", 0L)) {
                RemoteUpdateState.status(context, "RESTART_REQUIRED", "Installed. Reopen Megal EPOS to resume trading.");
                report(context);
            }
            return;
        }
        String token = intent.getStringExtra("remote_token");
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        // Results carrying a different token or session are ignored. The -2 and -1 defaults
        // differ, so a missing extra cannot match an unset session.
        if (token == null || !token.equals(preferences.getString("token", ""))
                || session != preferences.getInt("session", -1)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A prompt for user action is not followed. The session is abandoned and the update is
            // left to the operator.
            RemoteUpdateState.status(context, "ACTION_REQUIRED", RemoteUpdateState.MANUAL_MESSAGE);
            try {
                context.getPackageManager().getPackageInstaller()
                        .abandonSession(preferences.getInt("session", -1));
            } catch (Exception ignored) {
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            RemoteUpdateState.status(context, "RESTART_REQUIRED", "Installation finished. Waiting for the updated till to reopen and check in.");
        } else {
            RemoteUpdateState.status(context, "FAILED", "Android could not install the update (status " + status + "). Existing data is retained. " + RemoteUpdateState.MANUAL_MESSAGE);
        }
        report(context);
    }

    private void report(final Context context) {
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    BackOfficeSyncManager.reportRemoteInstall(context);
                } catch (Exception ignored) {
                } finally {
                    // finish runs in finally so the broadcast is always released, even when
                    // reporting throws.
                    pending.finish();
                }
            }
        }, "Megal-UpdateReceipt").start();
    }
}
