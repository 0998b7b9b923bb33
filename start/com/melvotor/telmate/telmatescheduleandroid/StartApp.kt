/*
 * GraphicsMode NATIVE is set so that Robolectric's real native graphics draw into the bitmap, and
 * the saved PNG shows the drawn window. The launch loop builds one activity per intent and moves
 * on only while the activity just created has already finished and started another. Only the last
 * activity gets the rest of its lifecycle. The main looper is then pumped with short real sleeps
 * in between, and show() walks the decor view tree depth first, skipping views that are not
 * visible together with everything under them.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host here, Robolectric: launches the manifest's launcher activity (and the
 * one it hands over to), lets the main looper run, prints what the screen holds and saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppHost.installProviders()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each pass builds the intent's activity; if it finished but started nothing, the intent
        // becomes null and that finished activity still goes through start and resume below.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).create()
            activity = controller.get()
            // As on a device, an activity that finishes in onCreate goes no further than onDestroy.
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity.also { controller.destroy() } else null
            // Only the activity that stays open is taken to visible; the bitmap below takes its
            // size from that activity's decor view.
            if (intent == null) controller.start().postCreate(null).resume().visible()
        }
        val screen = activity!!
        // Five seconds of main looper while the network answers.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("activity: ${screen.javaClass.name}")
        show(screen.window.decorView)
        val root = screen.window.decorView
        // Both sides are at least 1 because Bitmap.createBitmap throws on a width or height of
        // zero.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A path relative to the working directory; the target folder must already exist, or
        // opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        // AutoCompleteTextView comes before TextView because it is one, so its adapter entries are
        // printed instead of its text.
        when (view) {
            is WebView -> println("web view: ${shadowOf(view).lastLoadedUrl}")
            is AutoCompleteTextView -> (0 until view.adapter.count).forEach { println("list entry: ${view.adapter.getItem(it)}") }
            is AdapterView<*> -> (0 until view.count).forEach { println("list entry: ${view.getItemAtPosition(it)}") }
            is TextView -> if (view.text.isNotEmpty()) println("text: ${view.text}")
            is TextInputLayout -> println("text: ${view.hint}")
        }
        // Children are visited after their parent is printed, so a TextInputLayout prints its hint
        // first and then its inner field's text.
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
