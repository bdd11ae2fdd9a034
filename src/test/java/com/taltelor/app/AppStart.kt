/*
 * Drives one first run end to end to produce screenshots rather than assertions. It starts the
 * stub server and points HttpClient at it, then builds the launcher SplashAdActivity. If the
 * agreement dialog shows, it captures it and accepts it. It then waits for the activity the splash
 * starts and builds that one too. Every capture goes through save, which renders a decor view into
 * a bitmap and writes it as a PNG under target/screens. The server URL must be assigned before any
 * activity is built, because the splash sends its requests during setup.
 */
package com.taltelor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.taltelor.app.service.HttpClient
import com.taltelor.app.ui.SplashAdActivity
import com.taltelor.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): the stubs/ server, then the app from its launcher activity with the real
 * TaltelorApplication, through what a first run shows, saving a PNG of each screen it reaches.
 * Run with: mvn test -Dtest=AppStart -Dredirect.output=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Created once per test instance. mkdirs leaves an existing folder as it is, so a PNG with the
     * same name is overwritten.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val server = StubServer().start()
        HttpClient.server = server.url
        println("stubs/ server at ${server.url}")
        val splash = Robolectric.buildActivity(SplashAdActivity::class.java).setup().get()
        save("1-splash", splash.window.decorView)
        // getLatestDialog is null when no dialog has been shown, and then the capture and the
        // click are skipped.
        ShadowDialog.getLatestDialog()?.let { dialog ->
            save("2-agreement-dialog", dialog.window!!.decorView)
            dialog.findViewById<View>(R.id.layout_agreement_dialog_ok).performClick()
        }
        var next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Polls for up to 15 seconds, because the next activity starts only after replies arrive
        // from the server thread. Each round runs 50 ms of main-looper time and sleeps 50 ms of
        // real time.
        val end = System.currentTimeMillis() + 15000
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // Rebuilds the started activity from the recorded intent's class name, passing that same
        // intent, so its extras reach it as they would in the app.
        val main: Activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        // 100 rounds of 50 ms looper time plus 50 ms sleep, about ten seconds, let the main
        // screen's requests and image loads settle before the capture.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
        save("3-main", main.window.decorView)
        server.stop()
    }

    private fun save(name: String, view: View) {
        // A view that was never laid out has zero width or height, and createBitmap rejects zero,
        // hence the floor of 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawn twice: Fresco's images fade in from their first draw.
        view.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        view.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.absolutePath}")
    }
}
