/*
 * End-to-end tests that drive the real activity and service through App against a local
 * TestSshServer. Each test builds a fresh server in a temporary home and a fresh App, and teardown
 * disconnects before closing the server. The tests cover password and key login, trusting the host
 * key on first use, a refusal when that key changes, two tabs, restoring after recreation, and
 * disconnecting from the page or from the notification.
 */
package icu.shard.vps

import android.util.Base64
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * RecordingWebView keeps every script the activity sends to the page, which await and output
 * search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ConnectionTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: TestSshServer
    private lateinit var app: App

    @Before
    fun start() {
        server = TestSshServer(tmp.newFolder("home"))
        app = App()
    }

    @After
    fun stop() {
        app.close()
        server.close()
    }

    /**
     * Same user@host:port form as SshProfile.endpoint, so SecureStore lookups use the key the
     * service saved.
     */
    private val endpoint get() = "${TestSshServer.USER}@127.0.0.1:${server.port}"

    @Test
    fun passwordLoginTrustsTheHostKeyOnFirstUseAndRunsTab1() {
        val connected = app.connect(server.profile())
        // With no stored key, the detail of "connected" must equal the fingerprint just saved.
        assertEquals(connected, "window.__status(\"connected\", ${JSONObject.quote(SecureStore.hostKey(app.activity, endpoint))})")
        // The arithmetic keeps the typed command from matching: the echoed input contains
        // "$((40+2))", and only the command's output contains "hola-42".
        app.native("send", 1, "echo hola-\$((40+2))\n")
        app.awaitOutput(1, "hola-42")
    }

    @Test
    fun privateKeyWithPassphraseLogsIn() {
        // The server accepts this RSA public key. The private half is written as PEM encrypted
        // with "frase", and reaching "connected" is the whole check.
        val key = KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048)
        server.clientKey = ByteArrayBuffer(key.publicKeyBlob).rawPublicKey
        val pem = ByteArrayOutputStream().also { key.writePrivateKey(it, "frase".toByteArray()) }.toString()
        app.connect(server.profile("authType" to "key", "password" to "", "privateKey" to pem, "passphrase" to "frase"))
    }

    @Test
    fun wrongPasswordIsRefusedWithItsMessage() {
        app.native("connect", server.profile("password" to "otra"))
        assertTrue(app.await("window.__status(\"error\"").contains("Autenticación rechazada"))
    }

    @Test
    fun secondTabTakesInputResizesAndCloses() {
        app.connect(server.profile())
        app.native("openShell", 2, 80, 24, "")
        app.await("window.__status(\"shell-open\", \"2\")")
        // After resizing from 80x24 to 100x30, the snapshot must carry the new size for tab 2.
        app.native("resize", 2, 100, 30)
        app.native("send", 2, "echo dos-\$((1+1))\n")
        app.awaitOutput(2, "dos-2")
        assertTrue(app.service.snapshot().contains("{\"id\":2,\"cols\":100,\"rows\":30"))
        app.native("closeShell", 2)
        // Closing is asynchronous, so this polls until only tab 1 is left.
        app.until("tab 2 closed") { app.service.ssh.shellSnapshot().map { it.getInt("id") } == listOf(1) }
    }

    @Test
    fun aShellThatExitsReachesTheClosedTab() {
        app.connect(server.profile())
        app.native("send", 1, "echo adios-\$((1+1)); exit\n")
        // The last output and the end land within one frame: the looper runs after both.
        while (app.service.ssh.shellSnapshot().isNotEmpty()) Thread.sleep(10)
        Thread.sleep(100)
        val closed = RecordingWebView.calls.indexOf(app.await("window.__shellClosed(1)"))
        assertTrue(app.output(1).contains("adios-2"))
        // The last output for tab 1 must reach the page before the tab is reported closed.
        assertTrue(RecordingWebView.calls.indexOfLast { it.startsWith("window.__rx(1,") } < closed)
    }

    @Test
    fun recreatedActivityRestoresBothTabsWithTheirOutput() {
        app.connect(server.profile())
        // The last argument is run in the new shell, so tab 2 produces "dos-2" without a send.
        app.native("openShell", 2, 80, 24, "echo dos-\$((1+1))")
        app.native("send", 1, "echo uno-\$((0+1))\n")
        app.awaitOutput(1, "uno-1")
        app.awaitOutput(2, "dos-2")
        app.native("saveUiState", "{\"active\":2}")

        // The new activity must receive state, the page's ui JSON verbatim, and both tabs with
        // replay containing their own output.
        app.recreate()
        val snap = JSONObject(app.await("window.__restore(").removePrefix("window.__restore(").removeSuffix(")"))
        assertEquals("connected", snap.getString("state"))
        assertEquals("{\"active\":2}", snap.getString("ui"))
        val shells = snap.getJSONArray("shells").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { s -> s.getInt("id") to s } } }
        assertEquals(setOf(1, 2), shells.keys)
        assertTrue(String(Base64.decode(shells[1]!!.getString("replay"), Base64.DEFAULT)).contains("uno-1"))
        assertTrue(String(Base64.decode(shells[2]!!.getString("replay"), Base64.DEFAULT)).contains("dos-2"))
    }

    @Test
    fun changedHostKeyIsRefusedUntilItIsForgotten() {
        app.connect(server.profile())
        app.native("disconnect")
        app.await("window.__status(\"closed\"")
        server.close()
        // A new server on the same port built in another folder; the test expects it to present a
        // different host key.
        server = TestSshServer(tmp.newFolder("home2"), server.port)

        app.native("connect", server.profile())
        assertTrue(app.await("window.__status(\"error\"").contains("La huella del servidor cambió"))
        // Forgetting the stored key lets the next connection trust the new one.
        app.native("forgetHostKey")
        app.connect(server.profile())
    }

    @Test
    fun keepAliveNotificationDisconnectsFromItsAction() {
        app.connect(server.profile())
        app.native("startKeepAlive", endpoint)
        // Takes the last started-service intent. Robolectric does not run it, so onStartCommand is
        // called directly.
        val started = shadowOf(RuntimeEnvironment.getApplication()).let { generateSequence { it.nextStartedService }.last() }
        app.service.onStartCommand(started, 0, 1)
        val notification = shadowOf(app.service).lastForegroundNotification
        assertEquals(endpoint, notification.extras.getString("android.text"))
        val action = notification.actions.single()
        assertEquals("Desconectar", action.title)

        // Delivers the action's intent as a new intent to the running activity, as tapping it
        // would.
        app.controller.newIntent(shadowOf(action.actionIntent).savedIntent)
        app.await("window.__forceDisconnect()")
        app.await("window.__status(\"closed\"")
        assertFalse(app.service.ssh.isConnected)
        assertTrue(shadowOf(app.service).isForegroundStopped)
    }

    @Test
    fun disconnectClosesTheSessionAndTheKeepAlive() {
        app.connect(server.profile())
        app.native("disconnect")
        app.await("window.__status(\"closed\", \"Desconectado\")")
        assertFalse(app.service.ssh.isConnected)
        // A page-side disconnect must also stop the service itself.
        assertTrue(shadowOf(app.service).isStoppedBySelf)
    }
}
