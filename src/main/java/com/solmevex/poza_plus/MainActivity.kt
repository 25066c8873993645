/*
 * Hosts the platform side of six named message channels and a compass event stream, and does the
 * native work behind them: downscaling images to JPEG, one-shot location lookup, and handling the
 * results of pickers, save dialogs and permission prompts. A request that leaves the activity
 * keeps its ResultCallback in a pending field tied to a request code. The matching result handler
 * takes that callback and clears the field before answering, so a repeated result finds nothing to
 * answer. Blocking follow-up work goes to new threads that get a main-looper handler to reply
 * through.
 */
package com.solmevex.poza_plus

import tasks.BackgroundTask
import base.BaseActivity
import callback.EventSink
import callback.ResultCallback
import handler.StreamHandler
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.channel.CopyToUriTask
import app.channel.DecoderSizeListener
import app.channel.LastLocationTask
import app.channel.LocationConsumer
import app.channel.NativeCallHandler
import app.channel.OrientationListener
import app.channel.RestoreOrInstallTask
import app.channel.SingleLocationListener
import app.compat.PlatformCompat
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class MainActivity : BaseActivity() {

    /**
     * Request code that onRequestPermissionsResult matches; pendingPermissionCallback must be set
     * before the prompt is shown, or the result returns without a reply.
     */
    @JvmField val PERMISSION_REQUEST_LOCATION = 4071

    @JvmField var pendingPermissionCallback: ResultCallback? = null

    /**
     * Request code for the multi-file picker; a cancelled pick is answered with an empty list
     * rather than an error.
     */
    @JvmField val PICK_MULTIPLE_REQUEST = 4072
    @JvmField var pendingPickMultipleCallback: ResultCallback? = null

    /**
     * Request code for the save-document dialog; saveFile holds the local file to copy into the
     * chosen URI and is cleared together with the callback.
     */
    @JvmField val SAVE_DOCUMENT_REQUEST = 4073
    @JvmField var pendingSaveCallback:   ResultCallback? = null
    @JvmField var saveFile:              File?           = null

    /**
     * Request code for the single-file picker, whose chosen URI goes to RestoreOrInstallTask.
     */
    @JvmField val PICK_SINGLE_REQUEST = 4074
    @JvmField var pendingPickSingleCallback: ResultCallback? = null

    companion object {
        const val RESULT_NONE: Int = 0

        // Runs the task on a new thread, handing it a handler bound to the main looper.
        @JvmStatic
        fun runInBackground(cb: ResultCallback, task: () -> Any?) {
            val handler = Handler(Looper.getMainLooper())
            Thread(BackgroundTask(task, handler, cb, 7)).start()
        }

        @JvmStatic
        fun replyWithLocation(cb: ResultCallback, location: Location) {
            // Accuracy is widened from Float to Double so all three map values share one numeric
            // type.
            cb.success(mapOf(
                "lat" to location.latitude,
                "lng" to location.longitude,
                "accuracy" to location.accuracy.toDouble()
            ))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each handler is built with its channel's position in this list, 0 for screen through 5
        // for location, so reordering the list changes the number each channel gets.
        listOf("screen", "links", "photos", "backup", "app", "location").forEachIndexed { k, name ->
            registerChannel(name, NativeCallHandler(this, k))
        }
        registerStream("compass", object : StreamHandler {
            // The sensor manager and the current listener live on this handler object, so onCancel
            // unregisters the same listener that onListen registered.
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            var listener: OrientationListener? = null

            override fun onListen(arguments: Any?, events: EventSink) {
                // The declination corrects magnetic north to true north at the last known fix.
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Takes the first enabled provider whose cached fix can be read; a provider that
                // throws, for example a SecurityException, is skipped by runCatching.
                val fix = lm.getProviders(true).firstNotNullOfOrNull { p ->
                    runCatching { lm.getLastKnownLocation(p) }.getOrNull()
                }
                val declination = fix?.let {
                    GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(), it.time).declination
                } ?: 0f
                listener = OrientationListener(
                    Ref.LongRef(), FloatArray(9), FloatArray(9), FloatArray(3), declination, events, Ref.IntRef()
                )
                // Readings come from the rotation-vector sensor at the UI delay rate until
                // onCancel unregisters the listener.
                sensorManager.registerListener(
                    listener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI
                )
            }

            override fun onCancel(arguments: Any?) {
                sensorManager.unregisterListener(listener)
            }
        })
    }

    /**
     * Decodes the image at reduced size, writes it as JPEG under a random UUID name in outputDir
     * and returns that file's absolute path. From API 28 ImageDecoder does the decode with
     * DecoderSizeListener as its header listener.
     */
    @Throws(IOException::class)
    fun compressImageToFile(sourceUri: Uri, outputDir: File): String {
        val bitmap = if (Build.VERSION.SDK_INT < 28) {

            // Downsample during decode so we never load a huge bitmap into memory.
            // The sample size doubles while half of the sampled size still reaches 2000px, then JPEG-compress at quality 88.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass only fills the bounds in opts and decodes no pixels, so the stream
            // is reopened for the real decode.
            contentResolver.openInputStream(sourceUri)!!.use { BitmapFactory.decodeStream(it, null, opts) }


            var scale = 1
            val maxDim = 2000
            // For a 9000x6000 image: 9000/2 is 4500, so scale becomes 2; 9000/4 is 2250, so scale
            // becomes 4; 9000/8 is 1125 and 6000/8 is 750, so the loop stops and decoding yields
            // about 2250x1500.
            while (opts.outWidth / (scale * 2) >= maxDim || opts.outHeight / (scale * 2) >= maxDim) scale *= 2


            contentResolver.openInputStream(sourceUri)!!.use { stream ->
                BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply {
                    inSampleSize = scale
                })!!
            }
        } else {

            val source = ImageDecoder.createSource(contentResolver, sourceUri)
            ImageDecoder.decodeBitmap(source, DecoderSizeListener())
        }

        val outFile = File(outputDir, "${java.util.UUID.randomUUID()}.jpg")

        FileOutputStream(outFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
        }

        // The bitmap is recycled only after the output stream has closed, which frees its pixel
        // memory before the path is returned.
        bitmap.recycle()
        return outFile.absolutePath
    }

    /**
     * Answers cb with one fix: a cached fix under ten minutes old when an enabled provider has
     * one, otherwise one active request guarded by a 12 second timeout. Errors are "off" when no
     * provider is enabled and "error" when starting the request throws.
     */
    fun requestCurrentLocation(cb: ResultCallback) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Keep only the providers that are enabled at the system level
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // A provider whose enabled check throws is counted as disabled.
        val enabledProviders = providers.filter { p -> runCatching { lm.isProviderEnabled(p) }.getOrElse { false } }
        if (enabledProviders.isEmpty()) {
            cb.error("off", "location is turned off", null)
            return
        }

        // Try the enabled providers for a cached location from the last 10 minutes (prefer most accurate)
        val cachedLocations = enabledProviders
            .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
        // With two recent fixes of accuracy 15 and 40 the 15 one wins, because accuracy is a
        // radius in metres and smaller means more precise.
        val recentCached = cachedLocations
            .filter { location -> (System.currentTimeMillis() - location.time) < 10 * 60 * 1000L } // <10min
            .minByOrNull { it.accuracy } // pick most accurate if multiple
        if (recentCached != null) {
            replyWithLocation(cb, recentCached)
            return
        }

        // No cached fix: actively request once (API 30+ uses async one-shot)
        val done = Ref.BooleanRef()
        val handler = Handler(Looper.getMainLooper())


        // The timeout task gets a copy of the enabled providers, the shared done flag and the
        // callback. It is posted 12 seconds out, and the catch block below removes it if the
        // request cannot be started.
        val timeout = LastLocationTask(done, ArrayList(enabledProviders), this, cb, lm)
        handler.postDelayed(timeout, 12_000)

        // Prefer NETWORK, otherwise the first enabled provider
        val provider =
            if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER))
                LocationManager.NETWORK_PROVIDER
            else
                enabledProviders.first()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+
                PlatformCompat.requestCurrentLocation(
                    lm,
                    provider,
                    mainExecutor,
                    LocationConsumer(done, handler, timeout, this, cb)
                )
            } else {
                // Pre-Android 11 fallback
                lm.requestSingleUpdate(provider, SingleLocationListener(done, handler, timeout, this, cb), Looper.getMainLooper())
            }
        } catch (e: Exception) {

            // Reports the failure only if done is still unset, then removes the pending timeout so
            // it cannot answer the same callback a second time.
            if (!done.element) {
                done.element = true
                handler.removeCallbacks(timeout)
                cb.error("error", e.message, null)
            }
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each branch returns early when no callback is pending and clears the pending state
        // before answering, so a stray or repeated result is ignored.
        if (requestCode == SAVE_DOCUMENT_REQUEST) {
            val cb   = pendingSaveCallback ?: return
            // saveFile is read into a local before it is cleared, because the copy task still
            // needs it.
            val file = saveFile
            pendingSaveCallback = null
            saveFile            = null

            val photoUri = data?.data
            // A cancel, a missing URI or a missing source file all answer false rather than an
            // error.
            if (resultCode == Activity.RESULT_OK && photoUri != null && file != null) {

                runInBackground(cb, CopyToUriTask(this, photoUri, file))
            } else {
                cb.success(false)
            }
            return
        }




        if (requestCode == PICK_SINGLE_REQUEST) {
            val cb = pendingPickSingleCallback ?: return
            pendingPickSingleCallback = null

            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {

                runInBackground(cb, RestoreOrInstallTask(this, uri, 0))
            } else {
                cb.success(null)   // user cancelled
            }
            return
        }


        if (requestCode == PICK_MULTIPLE_REQUEST) {
            val cb = pendingPickMultipleCallback ?: return
            pendingPickMultipleCallback = null

            if (resultCode == Activity.RESULT_OK && data != null) {


                val uris = java.util.ArrayList<Uri>()

                val clipData = data.clipData
                // Items are read in clip order, so the URI list keeps the order the picker
                // returned.
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        uris.add(clipData.getItemAt(i).uri)
                    }
                }

                // Fallback: single item with no clipData (single file picked via multiple mode)
                if (uris.isEmpty()) {
                    data.data?.let { uris.add(it) }
                }


                // The URI list is processed on a new thread, with a main-looper handler passed in
                // for the reply.
                Handler(Looper.getMainLooper()).let { h ->
                    Thread(LastLocationTask(this, uris, h, cb)).start()
                }
            } else {

                cb.success(emptyList<Uri>())
            }
            return
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            val cb = pendingPermissionCallback ?: return
            pendingPermissionCallback = null

            // Either fine or coarse access counts as granted. The live permission state is checked
            // instead of grantResults.
            val granted = checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (granted) {
                // On a grant the same callback goes straight into requestCurrentLocation, which
                // answers it.
                requestCurrentLocation(cb)
            } else {
                cb.error("denied", "location permission denied", null)
            }
        }
    }
}
