/*
 * Robolectric tests drive the app's update check and install through native calls and read the
 * results back from the window.__update and window.__updateState scripts the app hands to its web
 * view. A local HTTP server serves the project's files, plus a /current.json that reports this
 * build's own version code. check points Updater.manifestUrl at one of those files before the app
 * fetches it. The install test first runs without install permission, then grants it, and follows
 * download progress through to the installer session finishing.
 */
package icu.shard.vps

import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    private lateinit var app: App

    /** Serves the project's files, stubs/update.json among them, and /current.json: this very version. */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Because /current.json carries BuildConfig.VERSION_CODE, it describes the running
            // version, which must not count as newer; any other path is read relative to the
            // working directory.
            val body = if (path == "/current.json") JSONObject().put("versionCode", BuildConfig.VERSION_CODE).toString().toByteArray()
            else File(path.removePrefix("/")).takeIf { it.isFile }?.readBytes()
            // A length of -1 tells HttpServer that no body follows, as with the 404 for a missing
            // file.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    @Before
    fun start() {
        app = App()
    }

    @After
    fun stop() {
        http.stop(0)
    }

    private fun check(manifest: String): JSONObject {
        Updater.manifestUrl = "http://127.0.0.1:${http.address.port}/$manifest"
        app.native("checkUpdate", true)
        // Strips the "window.__update(" prefix and ")" suffix so that the argument parses as JSON.
        return JSONObject(app.await("window.__update(").removePrefix("window.__update(").removeSuffix(")"))
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndCommittedToTheInstaller() {
        val update = check("stubs/update.json")
        assertTrue(update.getBoolean("newer"))
        assertEquals("1.10.0", update.getString("version"))
        assertEquals("Las pestañas sobreviven a la rotación", update.getJSONArray("notes").getString(0))

        app.native("installUpdate")
        // Without install permission, the first attempt reports "permiso" and opens the
        // unknown-sources settings screen.
        app.await("window.__updateState(\"permiso\"")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).nextStartedActivity.action)

        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        val finished = ArrayList<Boolean>()
        app.activity.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {
                finished += success
            }
        })
        app.native("installUpdate")
        app.await("window.__updateState(\"progreso\", \"100\")")
        app.await("window.__updateState(\"instalando\"")
        // Passes only once the session has finished exactly once, and successfully.
        app.until("the installer's session") { finished == listOf(true) }
    }

    @Test
    fun sameVersionIsNotInstalled() {
        assertFalse(check("current.json").getBoolean("newer"))
        app.native("installUpdate")
        app.await("window.__updateState(\"error\", \"No hay una versión nueva para instalar\")")
    }

    @Test
    fun unreachableServerGivesNotOk() {
        // With the server already stopped, the fetch fails, and the result must carry ok false.
        http.stop(0)
        assertFalse(check("stubs/update.json").getBoolean("ok"))
    }
}
