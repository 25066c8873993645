/*
 * Routes method-channel calls to Android platform features. The integer kind given at construction
 * picks the channel, and call.method picks the operation within it. Each branch answers through
 * the ResultCallback in one of three ways: directly, through a task handed to
 * MainActivity.runInBackground, or later, by parking the callback in a pending field on the
 * activity before starting a system screen or permission request whose outcome arrives through
 * that activity. The pending fields act as one-slot locks: a second request while one is
 * outstanding is refused, and a failed launch empties the slot again. Any kind other than 0 to 4
 * falls into the location branch, and unmatched methods answer notImplemented.
 */
package app.channel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import callback.ResultCallback
import com.solmevex.poza_plus.MainActivity
import handler.CallHandler
import java.io.File
import java.security.Signature

/**
 * NativeCallHandler
 *
 * Handles the platform calls of one method channel; [kind] selects which channel
 * (keep-screen-on, links, photo picking, backup files, app/update tools, location).
 */
class NativeCallHandler(
    val activity: MainActivity,
    val kind: Int
) : CallHandler {
    /**
     * Dispatches on kind first and then on the method name: 4 hashes, verifies and installs update
     * files, 3 saves and opens documents, 2 picks and deletes photos, 0 toggles keep-screen-on, 1
     * opens links, and every other value reads location.
     */
    override fun onMethodCall(call: MethodCall, result: ResultCallback) {
        when (kind) {
            4 -> {
                when (call.method) {
                    "sha256" -> {
                        val path = call.payload as? String
                        // The possibly null path goes unchecked into Sha256Task, which runs
                        // through runInBackground together with the callback.
                        MainActivity.runInBackground(result, Sha256Task(path))
                    }
                    "verify" -> {
                        @Suppress("UNCHECKED_CAST")
                        val args = call.payload as? Map<String, Any>
                        // Any failure (missing fields, bad key or signature) answers false.
                        val ok = kotlin.runCatching {
                            val m = checkNotNull(args)
                            // The signed data arrives as raw bytes, unlike the signature and key,
                            // which are Base64 text decoded on the next two lines.
                            val data = m["data"] as ByteArray
                            val sig = Base64.decode(m["sig"] as String, Base64.DEFAULT)
                            val keyBytes = Base64.decode(m["key"] as String, Base64.DEFAULT)
                            // The key bytes must be an X.509 SubjectPublicKeyInfo encoding of an
                            // EC public key, and SHA256withECDSA expects the signature in ASN.1
                            // DER form; anything else throws and so becomes false.
                            val publicKey = java.security.KeyFactory.getInstance("EC").generatePublic(
                                java.security.spec.X509EncodedKeySpec(keyBytes)
                            )
                            val verifier = Signature.getInstance("SHA256withECDSA")
                            verifier.initVerify(publicKey)
                            verifier.update(data)
                            verifier.verify(sig)
                        }.getOrDefault(false)
                        result.success(ok)
                    }
                    "info" -> {
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // longVersionCode exists only from API 28. Older devices expose only the
                        // int versionCode, which is widened so the map always carries a Long.
                        val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            packageInfo.versionCode.toLong()
                        }
                        result.success(
                            mapOf(
                                "versionCode" to versionCode,
                                "versionName" to (packageInfo.versionName ?: "")
                            )
                        )
                    }
                    "install" -> {
                        val p = call.payload as? String
                        val f = p?.let { File(it) }
                        // Canonical paths resolve ".." segments and symlinks before the prefix
                        // test. For example, cacheDir/updates/../x.apk resolves to cacheDir/x.apk
                        // and answers "missing".
                        val inbox = File(activity.cacheDir, "updates").canonicalPath
                        if (f == null || !f.exists() || !f.canonicalPath.startsWith(inbox)) {
                            result.success("missing")
                            return
                        }
                        // From API 26 the user must grant this app permission to install packages.
                        // Without it, the settings screen for this package opens and the caller
                        // gets "permission", so install has to be called again once the user has
                        // granted it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !activity.packageManager.canRequestPackageInstalls()
                        ) {
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${activity.packageName}")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            result.success("permission")
                            return
                        }
                        // The file reaches the task only after it has passed both the location
                        // check and the permission check.
                        MainActivity.runInBackground(result, RestoreOrInstallTask(activity, f, 1))
                    }
                    else -> result.notImplemented()
                }
            }

            3 -> {
                when (call.method) {
                    "save" -> {
                        @Suppress("UNCHECKED_CAST")
                        val m = call.payload as? Map<String, Any?>
                        val rel = m?.get("path") as? String
                        // The name only prefills the title in the document picker, while rel is
                        // the local file kept in saveFile for use once a document is chosen.
                        val name = m?.get("name") as? String ?: "poza-backup.json"
                        // A missing path or a save already in flight answers false without
                        // launching anything.
                        if (rel == null || activity.pendingSaveCallback != null) {
                            result.success(false)
                        } else {
                            // The callback and target file are stored before launching, because
                            // the chosen document arrives later through the activity result for
                            // SAVE_DOCUMENT_REQUEST.
                            activity.pendingSaveCallback = result
                            activity.saveFile = File(rel)
                            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/json")
                                .putExtra(Intent.EXTRA_TITLE, name)
                            try {
                                activity.startActivityForResult(intent, activity.SAVE_DOCUMENT_REQUEST)
                            } catch (e: Exception) {
                                // Emptying the slot on a failed launch keeps later saves from
                                // being refused.
                                activity.pendingSaveCallback = null
                                result.success(false)
                            }
                        }
                    }
                    "open" -> {
                        if (activity.pendingPickSingleCallback != null) {
                            // Open answers null both when a pick is already pending and when no
                            // activity can handle the intent, so the caller cannot tell these
                            // cases apart.
                            result.success(null); return
                        }
                        activity.pendingPickSingleCallback = result
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                        try {
                            activity.startActivityForResult(intent, activity.PICK_SINGLE_REQUEST)
                        } catch (e: Exception) {
                            activity.pendingPickSingleCallback = null
                            result.success(null)
                        }
                    }
                    "dirs" -> {
                        // The photos entry is the same filesDir/mine folder that delete checks
                        // against.
                        result.success(
                            mapOf(
                                "cache" to activity.cacheDir.absolutePath,
                                "photos" to File(activity.filesDir, "mine").absolutePath,
                                "files" to activity.filesDir.absolutePath
                            )
                        )
                    }
                    else -> result.notImplemented()
                }
            }

            2 -> {
                when (call.method) {
                    "pick" -> {
                        // From API 33 the system photo picker is used, capped at 50 images. Older
                        // devices fall back to multi-select document picking, which sets no cap.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Intent(MediaStore.ACTION_PICK_IMAGES)
                                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 50)
                        } else {
                            // pre-33: SAF multi-select
                            Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        // Unlike save and open, a busy slot here is reported as an error with code
                        // "busy" instead of a plain value.
                        if (activity.pendingPickMultipleCallback != null) {
                            result.error("busy", "a pick is already open", null)
                        } else {
                            activity.pendingPickMultipleCallback = result
                            try {
                                activity.startActivityForResult(intent, activity.PICK_MULTIPLE_REQUEST)
                            } catch (e: Exception) {
                                activity.pendingPickMultipleCallback = null
                                result.error("no_picker", e.message, null)
                            }
                        }
                    }
                    "delete" -> {
                        val p = call.payload as? String
                        val root = File(activity.filesDir, "mine").canonicalPath
                        val f = p?.let { File(it) }
                        // Short-circuiting means delete runs only for a given path whose canonical
                        // form lies under filesDir/mine. A null path, an outside path or a failed
                        // delete, such as on a file that no longer exists, answers false.
                        val ok = f != null &&
                            f.canonicalPath.startsWith(root) &&   // ne briše tuđe fajlove
                            f.delete()
                        result.success(ok)
                    }
                    else -> result.notImplemented()
                }
            }

            0 -> {
                if (call.method != "keepOn") {
                    result.notImplemented()
                    return
                }
                // A null or non-Boolean payload counts as false and clears the flag.
                if (call.payload as? Boolean ?: false) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // FLAG_KEEP_SCREEN_ON keeps the screen on only while this window is visible, so
                // nothing has to be undone when the app leaves the foreground.
                result.success(null)
            }

            1 -> when (call.method) {
                "open" -> {
                    val url = call.payload as? String
                    if (url == null) {
                        // A null or non-String payload answers notImplemented, while a failed
                        // launch further down answers false.
                        result.notImplemented()
                        return
                    }
                    val uri = Uri.parse(url)
                    // The scheme picks the action: tel opens the dialer with the number filled in
                    // but does not place the call, mailto opens an email draft, and anything else,
                    // such as https, goes to ACTION_VIEW.
                    val intent = when (uri.scheme) {
                        "tel" -> Intent(Intent.ACTION_DIAL, uri)
                        "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
                        else -> Intent(Intent.ACTION_VIEW, uri)
                    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // startActivity throws when no installed app handles the intent, and that case
                    // is turned into false.
                    try {
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }

            else -> {
                if (call.method != "get") {
                    result.notImplemented()
                    return
                }
                // Either permission is enough, so a user who granted only coarse location goes
                // straight to requestCurrentLocation.
                val fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                if (!fine && !coarse) {
                    // The callback stays parked until the permission outcome reaches the activity
                    // under PERMISSION_REQUEST_LOCATION, so this branch returns without answering.
                    activity.pendingPermissionCallback = result
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        activity.PERMISSION_REQUEST_LOCATION
                    )
                } else {
                    activity.requestCurrentLocation(result)
                }
            }
        }
    }
}
