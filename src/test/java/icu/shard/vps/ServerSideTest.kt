/*
 * Tests the server-side features against files in the test server's home. Sessions are written in
 * each tool's layout with chosen ages, then the tests check listing and deletion, the helper
 * install, agent status, and the watch notification. Setup connects before each test. Teardown
 * kills any tmux server, ignoring failure, before disconnecting.
 */
package icu.shard.vps

import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ServerSideTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var home: File
    private lateinit var project: File
    private lateinit var server: TestSshServer
    private lateinit var app: App

    @Before
    fun start() {
        home = tmp.newFolder("home")
        project = tmp.newFolder("proyecto")
        server = TestSshServer(home)
        app = App()
        app.connect(server.profile())
    }

    @After
    fun stop() {
        runCatching { app.service.ssh.exec("tmux kill-server") }
        app.close()
        server.close()
    }

    /** A saved agent session as the tools write it, last written [age] seconds ago. */
    private fun log(tool: String, id: String, text: String, age: Int): File {
        // Each tool keeps sessions in its own folder and line format. Only the file's age differs
        // between calls to the same tool.
        val file = if (tool == "claude") File(home, ".claude/projects/-proyecto/$id.jsonl")
        else File(home, ".codex/sessions/2026/12/18/rollout-2026-12-18T10-00-00-$id.jsonl")
        file.parentFile.mkdirs()
        file.writeText(
            if (tool == "claude") """{"type":"user","sessionId":"$id","cwd":"$project","message":{"role":"user","content":"$text"}}""" + "\n"
            else """{"type":"session_meta","payload":{"id":"$id","cwd":"$project"}}""" + "\n" +
                """{"type":"response_item","payload":{"type":"message","role":"user","content":[{"type":"input_text","text":"$text"}]}}""" + "\n"
        )
        // Moves the file's modification time back by age seconds; the ages decide list order and
        // the working/waiting state.
        file.setLastModified(System.currentTimeMillis() - age * 1000L)
        return file
    }

    private fun installHelper() {
        app.native("installHelper", "shard-agent", "shard-agent")
        // Success must report the path under the home's .local/bin, the same path KeepAliveService
        // polls.
        app.await("window.__helperInstalled(\"shard-agent\", true, ${JSONObject.quote("$home/.local/bin/shard-agent")})")
    }

    private fun agentStatus(): String {
        // The result arrives in two steps: the page is told that tag "t" is ready, then takes it
        // by that tag.
        app.native("agent", "status", "t")
        app.await("window.__agentResult(\"t\")")
        return app.native("takeAgentResult", "t") as String
    }

    @Test
    fun savedSessionsAreListedNewestFirstAndOneIsDeleted() {
        val oldest = log("claude", "c-1", "arreglá el login", 4000)
        log("claude", "c-2", "sumá tests", 3000)
        log("codex", "x-1", "subí la versión", 2000)
        log("codex", "x-2", "revisá el deploy", 1000)

        app.native("loadSessions")
        app.await("window.__sessionsReady()")
        val sessions = JSONObject(app.native("takeSessions") as String).getJSONArray("sessions")
        // Ages of 4000, 3000, 2000 and 1000 seconds give newest-first order x-2, x-1, c-2, c-1,
        // mixing both tools.
        assertEquals(listOf("x-2", "x-1", "c-2", "c-1"), (0 until sessions.length()).map { sessions.getJSONObject(it).getString("id") })
        val last = sessions.getJSONObject(3)
        assertEquals(listOf("claude", project.path, "arreglá el login", oldest.path),
            listOf(last.getString("tool"), last.getString("cwd"), last.getString("title"), last.getString("path")))

        // Of the two paths, only the session file is inside a session folder, so the count is 1
        // and the message is empty.
        app.native("deleteSessions", JSONArray(listOf(oldest.path, "/etc/hosts")).toString())
        app.await("window.__deleted(1, \"\")")
        assertFalse(oldest.exists())
    }

    @Test
    fun deleteRefusesPathsOutsideTheSessionFoldersAndCountsOnlyWhatIsGone() {
        val outside = File(tmp.root, "notas.jsonl").apply { writeText("{}") }
        // The ".." climbs out of the session folders and must be refused like a plainly outside
        // path.
        val climbing = "$home/.claude/projects/../../notas.jsonl"
        app.native("deleteSessions", JSONArray(listOf(outside.path, climbing)).toString())
        app.await("window.__deleted(0, \"Ninguna ruta válida para borrar\")")
        assertTrue(outside.exists())

        // A directory with a child, named like a session file, cannot be deleted and counts as a
        // failure.
        val stuck = File(home, ".claude/projects/-proyecto/carpeta.jsonl/x").apply { mkdirs() }.parentFile
        app.native("deleteSessions", JSONArray(listOf(stuck.path)).toString())
        app.await("window.__deleted(0, \"1 no se pudieron borrar (¿permisos?)\")")
    }

    @Test
    fun installedHelperReportsAgentsWithTheirStateAndTmuxSession() {
        // A log written 5 seconds ago is expected as "working", and one written 600 seconds ago as
        // "waiting".
        log("claude", "c-1", "arreglá el login", 5)
        log("codex", "x-1", "subí la versión", 600)
        app.service.ssh.exec("tmux new-session -d -s obra -c '$project'")
        installHelper()

        val agents = JSONObject(agentStatus()).getJSONArray("agents")
        val byId = (0 until agents.length()).associate { agents.getJSONObject(it).let { a -> a.getString("session") to a } }
        assertEquals("working", byId["c-1"]!!.getString("state"))
        assertEquals("waiting", byId["x-1"]!!.getString("state"))
        // The tmux session "obra" was started in the project folder, and c-1 must report it.
        assertEquals("obra", byId["c-1"]!!.getString("tmux"))
        assertEquals(project.path, byId["x-1"]!!.getString("cwd"))
    }

    @Test
    fun agentWithoutTheHelperSaysSo() {
        // Without the helper installed, the result carries its no-response message.
        assertTrue(agentStatus().contains("shard-agent no respondió"))
    }

    @Test
    fun watchNotifiesWhenAnAgentStopsWorkingAndItsTapAttaches() {
        val working = log("claude", "c-1", "arreglá el login", 0)
        installHelper()
        app.native("setWatch", true, 1)
        val seen = KeepAliveService::class.java.getDeclaredField("agentStates").apply { isAccessible = true }
        // Reads the service's agentStates until a poll has recorded c-1 as working.
        app.until("the watch seeing c-1 working") { (seen.get(app.service) as Map<*, *>)["c-1"] == "working" }
        // Ageing the log by 60 seconds should make the next one-second poll see waiting and raise
        // the notification.
        working.setLastModified(System.currentTimeMillis() - 60_000)

        val notifications = shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        app.until("a notification") { notifications.allNotifications.isNotEmpty() }
        app.controller.newIntent(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        // c-1 was not in a tmux session, so the attach request carries an empty tmux name.
        app.await("window.__attachRequest(\"\", \"c-1\")")
    }
}
