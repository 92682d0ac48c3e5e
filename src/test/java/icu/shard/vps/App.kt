package icu.shard.vps

import android.content.ComponentName
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps only the last script: this one keeps every call to the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        calls += script
    }

    companion object {
        val calls = CopyOnWriteArrayList<String>()
    }
}

/**
 * The app as a user starts it: the real [KeepAliveService] bound to the real
 * [MainActivity], whose page is loaded. The test plays the page: it calls the `Native`
 * bridge and reads what reaches `window.__*`.
 */
class App {
    private val context = RuntimeEnvironment.getApplication()
    val service: KeepAliveService = Robolectric.buildService(KeepAliveService::class.java).create().get()
    private val consumed = HashSet<Int>()

    init {
        RecordingWebView.calls.clear()
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, KeepAliveService::class.java), service.onBind(null)
        )
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        loadPage()
        consumed += RecordingWebView.calls.indices
    }

    /** Robolectric's WebView never finishes a page by itself. */
    private fun loadPage() {
        idle()
        val web = field<WebView>("web")
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        idle()
    }

    fun recreate() {
        consumed += RecordingWebView.calls.indices
        controller.recreate()
        loadPage()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /** Calls `Native.name(args)` as the page does. */
    fun native(name: String, vararg args: Any?): Any? {
        val bridge = shadowOf(field<WebView>("web")).getJavascriptInterface("Native")
        val method = bridge.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        return method.invoke(bridge, *args).also { idle() }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Waits until [done] holds, running the main looper meanwhile. */
    fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("$what never came; the page got: ${RecordingWebView.calls}")
            idle()
            Thread.sleep(20)
        }
    }

    /** The first call to the page not awaited before that starts with [prefix]. */
    fun await(prefix: String): String {
        var found = -1
        until(prefix) {
            found = RecordingWebView.calls.indices.firstOrNull { it !in consumed && RecordingWebView.calls[it].startsWith(prefix) } ?: -1
            found >= 0
        }
        consumed += found
        return RecordingWebView.calls[found]
    }

    /** Everything that reached a tab through `__rx`. */
    fun output(id: Int): String = RecordingWebView.calls
        .filter { it.startsWith("window.__rx($id,") }
        .joinToString("") { String(Base64.decode(it.substringAfter(",'").removeSuffix("')"), Base64.DEFAULT)) }

    fun awaitOutput(id: Int, text: String) = until("\"$text\" in tab $id") { text in output(id) }

    fun connect(profile: String): String {
        native("connect", profile)
        return await("window.__status(\"connected\"")
    }

    fun close() {
        service.ssh.disconnect()
        idle()
    }
}
