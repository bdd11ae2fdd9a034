/*
 * Tests of the launch path through SplashAdActivity. On a first run the agreement dialog shows.
 * Accepting stores consent, finishes the splash and starts MainActivity; declining kills the
 * process and stores nothing. Once consent is stored, the splash shows no dialog and passes the
 * first feed page to MainActivity in the data extra. Past the browse limit, that page is empty.
 */
package com.taltelor.app

import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltelor.app.ui.MainActivity
import com.taltelor.app.ui.SplashAdActivity
import com.taltelor.app.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTest() {

    @Test
    fun firstRunAsksForConsentThenOpensMainWithFourTabs() {
        // Application setup has already run before any activity: Fresco is initialized and
        // CrashLog is the default uncaught exception handler.
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashLog)
        val splash = launch(SplashAdActivity::class.java)
        val content = dialogView().findViewById<TextView>(R.id.text_agreement_content)
        assertTrue(content.text.contains("《用户协议》") && content.text.contains("《隐私政策》"))

        dialogView().findViewById<android.view.View>(R.id.layout_agreement_dialog_ok).performClick()
        assertTrue(TaltelorApplication.agreement())
        assertTrue(splash.isFinishing)
        val main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)

        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        // The bottom navigation holds four tabs.
        assertEquals(4, activity.findViewById<BottomNavigationView>(R.id.nav_view).menu.size())
    }

    @Test
    fun decliningEndsTheProcessAndStoresNothing() {
        launch(SplashAdActivity::class.java)
        dialogView().findViewById<android.view.View>(R.id.layout_agreement_dialog_cancel).performClick()
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertFalse(TaltelorApplication.agreement())
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        launch(SplashAdActivity::class.java)
        val content = dialogView().findViewById<TextView>(R.id.text_agreement_content)
        val spans = (content.text as android.text.Spanned).getSpans(0, content.text.length, android.text.style.ClickableSpan::class.java)
        // Clicking each clickable span in the agreement text starts one activity per span. Two
        // nextStarted calls collect them, and comparing as a set ignores their order.
        spans.forEach { it.onClick(content) }
        val paths = listOfNotNull(nextStarted(), nextStarted()).map { it.getStringExtra("path") }
        assertEquals(setOf("/agreement.html", "/privacy.html"), paths.toSet())
    }

    @Test
    fun laterRunGoesStraightToMainWithTheFirstPage() {
        launch(SplashAdActivity::class.java)
        dialogView().findViewById<android.view.View>(R.id.layout_agreement_dialog_ok).performClick()
        // Consumes the first run's started intent and clears the recorded dialogs, so the checks
        // below see only the second launch.
        nextStarted()
        ShadowDialog.reset()

        val splash = launch(SplashAdActivity::class.java)
        // After the reset, getLatestDialog may be null, so this passes when no dialog exists or
        // none is showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        idleUntil("main") { splash.isFinishing }
        val main = nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The data extra holds the prefetched page as a JSON array of objects.
        assertTrue(main.getStringExtra("data")!!.startsWith("[{"))

        // Past the browse limit the first page is empty, and MainActivity opens on it with only the header.
        server.browseLimit = 0
        val limited = launch(SplashAdActivity::class.java)
        idleUntil("main") { limited.isFinishing }
        val home = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup().get()
        assertEquals(1, home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_main).adapter!!.itemCount)
    }
}
