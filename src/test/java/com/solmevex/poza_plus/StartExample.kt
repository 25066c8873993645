/*
 * Works through one call in order: parse the properties into channel, method and payload, send it,
 * settle any screen it opened, then idle the main looper until the callback fills answer or 20 s
 * pass.
 */
package com.solmevex.poza_plus

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import callback.ResultCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not part of the test run: launches MainActivity and, doing the UI framework's
 * part, sends the call of -Dcall=channel/method with -Dpayload (text, true/false or k=v&k=v), answers
 * a screen that the call opens with the URIs of -Danswer (cancels it without), and prints the answer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // limit = 2 keeps any further slash inside the method name; with no property the call is
        // backup/dirs.
        val (channel, method) = System.getProperty("call", "backup/dirs").split("/", limit = 2)
        val payload: Any? = System.getProperty("payload")?.let { p ->
            when {
                // a=1&b gives the map a to 1 and b to b, because substringBefore and
                // substringAfter return the whole text when = is missing.
                p == "true" || p == "false" -> p.toBoolean()
                "=" in p -> p.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                else -> p
            }
        }
        var answer: String? = null
        activity.send(channel, method, payload, object : ResultCallback {
            override fun success(result: Any?) { answer = "success: $result" }
            override fun error(code: String, message: String?, details: Any?) { answer = "error: $code $message" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Only a call that opened a screen for a result is answered here; other calls go straight
        // to waiting.
        shadowOf(activity).nextStartedActivityForResult?.let { opened ->
            val uris = System.getProperty("answer")?.split(",")?.map { Uri.parse(it) }
            val data = uris?.let {
                // The first URI becomes both the data and the first clip item, and the rest become
                // further clip items; without -Danswer data is null and the screen is cancelled.
                Intent().setData(it[0]).apply { clipData = ClipData.newRawUri("", it[0]).apply { it.drop(1).forEach { u -> addItem(ClipData.Item(u)) } } }
            }
            shadowOf(activity).receiveResult(opened.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        val end = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println(answer ?: "no answer")
    }
}
