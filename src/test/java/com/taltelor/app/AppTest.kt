/*
 * Base class for the Robolectric tests. Before each test it starts a fresh stub server and points
 * HttpClient at it. It also resets the stored sign-in state and empties two static caches of the
 * support libraries by reflection, so nothing carries over between tests. HttpClient posts its
 * replies to the main looper, which Robolectric runs only when told. For that reason idleUntil,
 * afterRequests and assertOneRequest all pump that looper while polling real time. The other
 * helpers build activities with extras, sign in, synthesize touches, and read back started
 * intents, toasts and dialogs.
 */
package com.taltelor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.taltelor.app.service.HttpClient
import com.taltelor.stub.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

/** Each test gets the real TaltelorApplication and a fresh stubs/ server that HttpClient points at. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        HttpClient.server = server.url
        // Resets both sign-in states the tests rely on: the _bj cookie held by HttpClient and the
        // user held by TaltelorApplication.
        HttpClient.addCookie("_bj", null)
        TaltelorApplication.user = null
        // LocalBroadcastManager keeps earlier tests' receivers in its static instance.
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps its roots in a static cache, while each test gets new folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() {
        server.stop()
        // Some tests turn real draw traversals on so a pull's animation runs; this puts the
        // default back for the next test.
        ShadowView.setUseRealDrawTraversals(false)
    }

    /** Runs the main looper, where HttpClient posts its replies, until the condition holds. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // Each round runs 20 ms of looper time, checks the condition, then sleeps 20 ms so the
        // server thread can progress. After 15 seconds, check throws IllegalStateException with
        // the given name in its message.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Waits until path has had count requests, then runs the main looper once their replies are in. */
    fun afterRequests(path: String, count: Int) {
        idleUntil(path) { server.requests(path) >= count }
        // The count only shows that the server received the requests. The 300 ms sleep gives their
        // replies time to be posted before the looper is drained.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs action, and checks that it sent path exactly one request. */
    fun assertOneRequest(path: String, action: () -> Unit) {
        val before = server.requests(path)
        action()
        afterRequests(path, before + 1)
        // Asserting the exact count, not at least, catches a second request sent during the wait:
        // with before at 3, the count must be 4, not 5.
        org.junit.Assert.assertEquals(before + 1, server.requests(path))
    }

    fun <T : Activity> launch(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, type)
        // Only String, Int and Boolean values are put into the intent; a value of any other type
        // is dropped without an error.
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Signs in the way LoginActivity stores a login reply. */
    fun signIn(code: String = "demo", password: String = "demo123") {
        val body = RequestBody.create(MediaType.parse("application/json"), "{\"code\":\"$code\",\"password\":\"$password\"}")
        val reply = OkHttpClient().newCall(Request.Builder().url("${server.url}/login").post(body).build()).execute()
        TaltelorApplication.setUserInfo(reply.body()!!.string())
    }

    /** A finger down at the first point, moved through the others, and lifted at the last. */
    fun touch(view: View, vararg points: Pair<Float, Float>) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Event times step by 10 ms per point, so four points span 0 to 30 ms. With a single
            // point the only event is ACTION_DOWN.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x, y, 0))
        }
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
