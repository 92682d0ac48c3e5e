/*
 * Exercises the Native bridge parts that need no SSH server: loading the page and the first
 * restore call, the key bar and soft keyboard, profile storage, the clipboard, toasts, and back
 * handling. Each test starts a fresh App and disconnects it afterwards.
 */
package icu.shard.vps

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageBridgeTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App()
    }

    @After
    fun stop() {
        app.close()
    }

    /**
     * Depth-first search for a TextView with this label. firstNotNullOf throws when a subtree has
     * no match, and runCatching turns that into null so the search moves on to the next child.
     */
    private fun key(bar: View, label: String): TextView =
        if (bar is TextView && bar.text == label) bar
        else (0 until ((bar as? ViewGroup)?.childCount ?: 0)).firstNotNullOf { i ->
            runCatching { key((bar as ViewGroup).getChildAt(i), label) }.getOrNull()
        }

    @Test
    fun appStartsWithTheServiceBoundAndItsPage() {
        val web = app.field<WebView>("web")
        assertEquals("file:///android_asset/ui/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(app.activity.assets.open("ui/index.html").reader().readText().contains("window.__restore"))
        // With no connection, the first call to the page is a restore carrying state "closed".
        assertTrue(RecordingWebView.calls[0].startsWith("window.__restore({\"state\":\"closed\""))
    }

    @Test
    fun keyBarSendsKeysTogglesTheKeyboardAndShowsModifiers() {
        // A one-page layout of 4×1 cells with three keys; the "mod:" id marks Ctrl as a modifier.
        val layout = """{"cols":4,"rows":1,"pages":[[{"label":"Esc","id":"esc","x":0,"y":0},
            {"label":"Ctrl","id":"mod:ctrl","x":1,"y":0},{"label":"⌨","id":"kbd","x":2,"y":0}]]}"""
        app.native("setKeyLayout", layout)
        app.native("setKeyBar", true)
        val bar = app.field<KeyBarView>("keyBar")
        assertEquals(View.VISIBLE, bar.visibility)

        key(bar, "Esc").performClick()
        app.await("window.__key(\"esc\")")
        key(bar, "⌨").performClick()
        // The ⌨ key does not open the keyboard itself; it asks the page to toggle it.
        app.await("window.__keyboard('toggle')")

        // The first flag set and the others clear: only Ctrl should take the highlight color.
        app.native("setModifiers", true, false, false)
        assertEquals(Color.parseColor("#C9A96A"), (key(bar, "Ctrl").background as GradientDrawable).color!!.defaultColor)

        val imm = shadowOf(app.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        app.native("showKeyboard")
        assertTrue(imm.isSoftInputVisible)
        app.native("hideKeyboard")
        assertFalse(imm.isSoftInputVisible)
    }

    @Test
    fun profileIsSavedLoadedAndCleared() {
        val profile = """{"host":"vps.example","port":2222,"user":"ana"}"""
        app.native("saveProfile", profile)
        assertEquals(profile, app.native("loadProfile"))
        app.native("clearProfile")
        // After clearing, loadProfile gives an empty string rather than null.
        assertEquals("", app.native("loadProfile"))
    }

    @Test
    fun copyPasteAndToast() {
        app.native("copy", "ls -la")
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ls -la", clipboard.primaryClip!!.getItemAt(0).text)
        // Copying also shows a toast.
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast())
        assertEquals("ls -la", app.native("paste"))
        app.native("toast", "Huella olvidada")
        assertEquals("Huella olvidada", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesAnOpenPanelElseFinishes() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        app.native("setBackable", true)
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With a panel open, back goes to the page and the activity stays open.
        app.await("window.__back()")
        assertFalse(app.activity.isFinishing)

        app.native("setBackable", false)
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With nothing to close, back finishes the activity.
        assertTrue(app.activity.isFinishing)
    }
}
