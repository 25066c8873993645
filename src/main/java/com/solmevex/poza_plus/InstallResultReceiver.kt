/*
 * Acts on install-session status broadcasts: only pending user action is handled, by launching the
 * confirmation intent taken from the extras, and every other status is ignored.
 */
package com.solmevex.poza_plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.channel.ApiFlagsCompat

/**
 * Receives the status of an install session; when the user must confirm, starts the
 * confirmation screen that the installer hands over.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to failure, so it is ignored too.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) !=
            PackageInstaller.STATUS_PENDING_USER_ACTION
        ) return
        val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiFlagsCompat.getParcelableExtraIntent(intent) as Intent?
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        } ?: return
        // A receiver's context is not an activity, so starting one from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
