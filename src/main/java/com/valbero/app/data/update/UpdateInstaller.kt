/*
 * Hands a downloaded update APK to the system package installer through a PackageInstaller
 * session, after checking that the APK parses and is signed like the installed app. The session's
 * result comes back as a broadcast and is passed to UpdateManager.onInstallSuccess/onInstallFailed;
 * when the system needs the user's confirmation, its confirmation screen is started.
 */
package com.valbero.app.data.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.valbero.app.util.UpdateManager
import java.io.File

object UpdateInstaller {

    enum class Start { STARTED, NEEDS_PERMISSION, SIGNATURE_MISMATCH, INVALID_APK }

    private const val ACTION_RESULT = "com.valbero.app.UPDATE_INSTALL_RESULT"
    private var receiverRegistered = false

    fun install(context: Context, apk: File): Start {
        val app = context.applicationContext
        val pm = app.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) return Start.NEEDS_PERMISSION
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return Start.INVALID_APK
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
        if (archive.packageName != app.packageName || !sameSigners(archive, installed)) return Start.SIGNATURE_MISMATCH
        registerReceiver(app)
        return try {
            val installer = pm.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(app, id, Intent(ACTION_RESULT).setPackage(app.packageName), flags)
                session.commit(pi.intentSender)
            }
            Start.STARTED
        } catch (e: Exception) {
            Start.INVALID_APK
        }
    }

    @Suppress("DEPRECATION")
    private fun sameSigners(a: PackageInfo, b: PackageInfo): Boolean =
        a.signatures.orEmpty().map { it.toCharsString() }.toSet() == b.signatures.orEmpty().map { it.toCharsString() }.toSet()

    private fun registerReceiver(app: Context) {
        if (receiverRegistered) return
        receiverRegistered = true
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let {
                            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> UpdateManager.onInstallSuccess(context)
                    else -> UpdateManager.onInstallFailed(
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status")
                }
            }
        }, IntentFilter(ACTION_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
