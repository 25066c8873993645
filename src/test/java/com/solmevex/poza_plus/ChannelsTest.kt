/*
 * Drives MainActivity's channels end to end under Robolectric: a test sends a call through the
 * activity, answers any screen the call opened through the activity shadow, runs the main looper,
 * then checks the reply and the files, intents or system services the handler touched. Replies
 * land in an Answer; await polls it while idling the looper, since work done off the main thread
 * answers through a posted task.
 */
package com.solmevex.poza_plus

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import callback.EventSink
import callback.ResultCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration

/** Sends each call through the channel that MainActivity registers, as the UI framework would. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * JUnit makes a new test-class instance per test, so every test starts with a fresh, fully
     * set-up activity and its own empty shadow records.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screens = shadowOf(activity)

    /**
     * Each method sets its field before done, so a true done means the value or code is already in
     * place; error keeps only the code.
     */
    class Answer : ResultCallback {
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(code: String, message: String?, details: Any?) { error = code; done = true }
        override fun notImplemented() { error = "notImplemented"; done = true }
    }

    /**
     * Returns without waiting; a handler that answers synchronously has already filled the Answer.
     */
    private fun send(channel: String, method: String, payload: Any? = null) =
        Answer().also { activity.send(channel, method, payload, it) }

    // Lets the main looper run until a task started off the main thread has answered.
    private fun Answer.await(): Answer {
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, which is where answers from other threads
            // are delivered; the sleep gives that work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("answered", done)
        return this
    }

    private fun call(channel: String, method: String, payload: Any? = null) = send(channel, method, payload).await()

    // Answers the screen that the last call opened, as the system would.
    private fun answerScreen(data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        // Consumes the next screen opened for a result and delivers the given result to the
        // activity for it; the intent is returned so tests can check what was opened.
        val opened = screens.nextStartedActivityForResult
        screens.receiveResult(opened.intent, resultCode, data)
        return opened.intent
    }

    /**
     * Creates missing parent folders first, so nested test paths such as mine/a.jpg can be
     * written.
     */
    private fun file(dir: File, name: String, text: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test fun screenKeepOnSetsAndClearsTheFlag() {
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertEquals(null, call("screen", "keepOn", true).value)
        assertTrue(flags() != 0)
        call("screen", "keepOn", "yes")
        assertEquals(0, flags())
        assertEquals("notImplemented", call("screen", "other").error)
    }

    @Test fun linksOpenChoosesTheIntentByScheme() {
        // The scheme picks the action: tel dials, mailto composes, anything else views, and the
        // URL stays the intent's data.
        for ((url, action) in listOf("tel:123" to Intent.ACTION_DIAL, "mailto:a@b.c" to Intent.ACTION_SENDTO,
                "https://example.org" to Intent.ACTION_VIEW)) {
            assertEquals(true, call("links", "open", url).value)
            val started = screens.nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(url, started.dataString)
        }
        assertEquals("notImplemented", call("links", "open").error)
        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, and the call then answers false.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(false, call("links", "open", "tel:123").value)
    }

    /**
     * Native graphics make Robolectric really encode and decode the PNGs, so the stored sizes
     * checked below are real.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photosPickStoresEachImageAtMost2000Px() {
        val images = listOf(3000 to 1500, 40 to 30).map { (w, h) ->
            val f = File(activity.cacheDir, "in-$w.png")
            f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(f)
        }
        val answer = send("photos", "pick")
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", images[0]).apply { addItem(ClipData.Item(images[1])) }
        }
        assertEquals(MediaStore.ACTION_PICK_IMAGES, answerScreen(picked).action)
        val paths = answer.await().value as List<*>
        val sizes = paths.map { p ->
            assertTrue(File(p as String).parentFile == File(activity.filesDir, "mine"))
            BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(p, this) }
                .let { it.outWidth to it.outHeight }
        }
        // 3000x1500 is scaled by 2000/3000 so its longer side becomes 2000, giving 2000x1000;
        // 40x30 is already under the limit and is not enlarged.
        assertEquals(listOf(2000 to 1000, 40 to 30), sizes)
    }

    @Test fun photosPickCancelAnswersEmptyAndASecondPickIsBusy() {
        val first = send("photos", "pick")
        // A second pick while the first screen is still open fails at once with the error code
        // busy.
        assertEquals("busy", call("photos", "pick").error)
        answerScreen(null, Activity.RESULT_CANCELED)
        // Cancelling answers the first call with an empty list, not an error.
        assertEquals(emptyList<Any>(), first.value)
    }

    @Test fun photosDeleteOnlyUnderMine() {
        val mine = file(File(activity.filesDir, "mine"), "a.jpg", "x")
        val other = file(activity.filesDir, "b.jpg", "x")
        assertEquals(true, call("photos", "delete", mine.path).value)
        assertFalse(mine.exists())
        assertEquals(false, call("photos", "delete", other.path).value)
        // The path is resolved before the check, so mine/../b.jpg counts as outside mine and
        // answers false.
        assertEquals(false, call("photos", "delete", File(activity.filesDir, "mine/../b.jpg").path).value)
        assertTrue(other.exists())
    }

    @Test fun backupSaveWritesTheChosenDocumentAndDeletesTheFile() {
        val backup = file(activity.cacheDir, "out.json", "{\"a\":1}")
        val target = File(activity.filesDir, "chosen.json")
        // The call opens a create-document screen titled with name, then waits; the test answers
        // it with a file URI.
        val answer = send("backup", "save", mapOf("path" to backup.path, "name" to "b.json"))
        val opened = answerScreen(Intent().setData(Uri.fromFile(target)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, opened.action)
        assertEquals("b.json", opened.getStringExtra(Intent.EXTRA_TITLE))
        // After the screen returns, the backup text is copied to the chosen document and the
        // source file is deleted.
        assertEquals(true, answer.await().value)
        assertEquals("{\"a\":1}", target.readText())
        assertFalse(backup.exists())
    }

    @Test fun backupSaveRefusesWithoutPathWhilePendingAndOnCancel() {
        assertEquals(false, call("backup", "save", mapOf("name" to "b.json")).value)
        val first = send("backup", "save", mapOf("path" to "/x"))
        // While the first save waits on its screen, another save answers false instead of waiting.
        assertEquals(false, call("backup", "save", mapOf("path" to "/y")).value)
        answerScreen(null, Activity.RESULT_CANCELED)
        assertEquals(false, first.value)
    }

    @Test fun backupOpenCopiesThePickedFileToTheCache() {
        val picked = file(activity.filesDir, "picked.json", "{\"b\":2}")
        val answer = send("backup", "open")
        assertEquals(null, call("backup", "open").value)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerScreen(Intent().setData(Uri.fromFile(picked))).action)
        val path = answer.await().value as String
        // The picked document is copied to the fixed name restore-in.json in the cache, and its
        // absolute path is the answer.
        assertEquals(File(activity.cacheDir, "restore-in.json").absolutePath, path)
        assertEquals("{\"b\":2}", File(path).readText())
        val cancelled = send("backup", "open")
        answerScreen(null, Activity.RESULT_CANCELED)
        assertTrue(cancelled.done && cancelled.value == null)
    }

    @Test fun backupDirs() {
        assertEquals(mapOf("cache" to activity.cacheDir.absolutePath, "photos" to File(activity.filesDir, "mine").absolutePath,
            "files" to activity.filesDir.absolutePath), call("backup", "dirs").value)
    }

    @Test fun appSha256HashesTheFileOrAnswersTheError() {
        val f = file(activity.cacheDir, "abc.txt", "abc")
        // The expected value is the lowercase hex SHA-256 of the three bytes abc.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("app", "sha256", f.path).value)
        assertEquals("error", call("app", "sha256", File(activity.cacheDir, "none").path).error)
    }

    @Test fun appVerifyChecksTheSignature() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val data = "update".toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(data); sign() }
        val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.DEFAULT) }
        // The data goes as raw bytes, while signature and key go as Base64 text; the key is the
        // X.509-encoded public key from getEncoded.
        val request = mapOf("data" to data, "sig" to b64(sig), "key" to b64(keys.public.encoded))
        assertEquals(true, call("app", "verify", request).value)
        // Changed data or a replaced key string each answer false rather than an error.
        assertEquals(false, call("app", "verify", request + ("data" to "other".toByteArray())).value)
        assertEquals(false, call("app", "verify", request + ("key" to "bm8=")).value)
    }

    @Test fun appInfoAnswersTheManifestVersion() {
        // versionCode is answered as a Long, so 1L is needed for the maps to compare equal.
        assertEquals(mapOf("versionCode" to 1L, "versionName" to "1.0"), call("app", "info").value)
    }

    @Test fun appInstallCommitsASessionForAnUpdateFile() {
        val apk = file(File(activity.cacheDir, "updates"), "u.apk", "apk")
        // Grants the right to request installs, so the call gets past the permission step.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("started", call("app", "install", apk.path).value)
        val session = activity.packageManager.packageInstaller.allSessions.single()
        assertEquals(activity.packageName, session.appPackageName)
    }

    @Test fun appInstallRefusesOtherFilesAndAsksForTheGrant() {
        val outside = file(activity.cacheDir, "u.apk", "apk")
        // Only files under cache/updates count: the same file directly in cache answers missing,
        // as does a missing file inside updates.
        assertEquals("missing", call("app", "install", outside.path).value)
        assertEquals("missing", call("app", "install", File(activity.cacheDir, "updates/none.apk").path).value)
        val apk = file(File(activity.cacheDir, "updates"), "u.apk", "apk")
        // Without the install grant the call answers permission and opens the system screen for
        // allowing unknown sources.
        assertEquals("permission", call("app", "install", apk.path).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screens.nextStartedActivity.action)
    }

    @Test fun installResultStartsTheConfirmationWhenTheUserMustAct() {
        val confirm = Intent("confirm.install")
        // An explicit broadcast to the receiver, carrying the pending-user-action status and a
        // confirmation intent.
        activity.sendBroadcast(Intent(activity, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals("confirm.install", started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * Created per test after activity; the network provider is enabled so the handler can ask it
     * for a current fix.
     */
    private val locations = activity.getSystemService(LocationManager::class.java).also {
        shadowOf(it).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    // A fix taken ageMs ago, by the wall clock that the app reads and the clock that the platform reads.
    private fun fix(provider: String, lat: Double, accuracy: Float, ageMs: Long) = Location(provider).apply {
        // Advancing first makes both stamps equal the clock value from before the call and leaves
        // now ageMs later, so each fix also ages every fix made before it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ageMs))
        latitude = lat; longitude = 20.0; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - ageMs) * 1_000_000
    }

    private fun reply(lat: Double, accuracy: Float) = mapOf("lat" to lat, "lng" to 20.0, "accuracy" to accuracy.toDouble())

    @Test fun locationGetAsksForThePermissionFirst() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.0, 5f, 1000))
        val answer = send("location", "get")
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, screens.lastRequestedPermission.requestedPermissions[1])
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant results are empty, so the reply shows that the handler checks the permission
        // itself; coarse alone is enough to answer from the last fix.
        activity.onRequestPermissionsResult(activity.PERMISSION_REQUEST_LOCATION, arrayOf(), intArrayOf())
        assertEquals(reply(44.0, 5f), answer.value)
    }

    @Test fun locationGetAnswersDeniedAndOff() {
        val denied = send("location", "get")
        activity.onRequestPermissionsResult(activity.PERMISSION_REQUEST_LOCATION, arrayOf(), intArrayOf())
        assertEquals("denied", denied.error)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setLocationEnabled(false)
        assertEquals("off", call("location", "get").error)
    }

    @Test fun locationGetTakesTheMostAccurateRecentFix() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.0, 5f, 1000))
        // Making this fix ages the GPS one to about 2 s; both are recent, so the 5 m GPS fix wins
        // over the 50 m network fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.0, 50f, 1000))
        assertEquals(reply(44.0, 5f), call("location", "get").value)
    }

    @Test fun locationGetAsksTheNetworkForACurrentFix() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // An 11-minute-old fix is too old to answer with directly.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.0, 5f, 11 * 60_000L))
        val answer = send("location", "get")
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.0, 20f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reply(46.0, 20f), answer.value)
    }

    @Test fun locationGetFallsBackToTheNewestFixAfter12s() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.0, 5f, 30 * 60_000L))
        // Making this fix ages the GPS one to 50 minutes, so the network fix, at 20 minutes, is
        // the newest despite its 50 m accuracy.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.0, 50f, 20 * 60_000L))
        val answer = send("location", "get")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900))
        // At 11.9 s nothing has answered; at exactly 12 s the newest last fix becomes the answer.
        assertFalse(answer.done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(reply(45.0, 50f), answer.value)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        val none = send("location", "get")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // With no last fix at all, the 12 s wait ends in the error timeout.
        assertEquals("timeout", none.error)
    }

    @Test fun compassSendsThrottledReadingsUntilCancelled() {
        val sensors = activity.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val events = ArrayList<Any?>()
        val sink = object : EventSink { override fun success(event: Any?) { events.add(event) } }
        val compass = activity.streams.getValue("compass")
        compass.onListen(null, sink)
        // Lying flat and pointing north.
        val flat = SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0f, 1f)).build()
        shadowOf(sensors).sendSensorEventToListeners(flat)
        // The first reading is sent at once: heading 0.0, accuracy 0 and upright false for a
        // device lying flat.
        assertEquals(listOf(mapOf("heading" to 0.0, "accuracy" to 0, "upright" to false)), events)
        Thread.sleep(60)
        // After a 60 ms pause only one of two back-to-back events is sent, so closely spaced
        // readings are throttled.
        repeat(2) { shadowOf(sensors).sendSensorEventToListeners(flat) }
        assertEquals(2, events.size)
        compass.onCancel(null)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // With a last known fix the heading points to true north.
        val at = fix(LocationManager.GPS_PROVIDER, 44.0, 5f, 1000)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at)
        compass.onListen(null, sink)
        shadowOf(sensors).sendSensorEventToListeners(flat)
        // The expected declination at latitude 44, longitude 20, altitude 0 and the fix's time;
        // adding 360 and taking the remainder maps a negative value into the range 0 up to 360.
        val declination = GeomagneticField(44f, 20f, 0f, at.time).declination.toDouble()
        assertEquals((declination + 360.0) % 360.0, (events[2] as Map<*, *>)["heading"] as Double, 1e-6)
    }
}
