package icu.shard.vps

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Host activity: a WebView UI plus a native key bar, bridged to the
 * [KeepAliveService], which owns the SSH session and the terminal streams.
 */
class MainActivity : Activity(), SshManager.Listener {

    companion object {
        const val ACTION_ATTACH = "icu.shard.vps.ATTACH"
        const val ACTION_DISCONNECT = "icu.shard.vps.DISCONNECT"
        const val EXTRA_TMUX = "tmux"
        const val EXTRA_SESSION = "session"

        private const val REQ_NOTIFICATIONS = 42
    }

    private lateinit var web: WebView
    private lateinit var keyBar: KeyBarView

    private val ui = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "shard-io").apply { isDaemon = true }
    }

    private val pending = ConcurrentHashMap<Int, ByteArrayOutputStream>()
    private val flushQueued = AtomicBoolean(false)

    private var bound = false
    private var bindingRequested = false
    private var backable = false
    private var pageReady = false
    @Volatile private var destroyed = false
    private var pendingIntent: Intent? = null

    /** Saved sessions read from the server, kept until the page takes them. */
    private var sessionsJson: String = ""

    /** Agent results by tag, kept until the page takes them. */
    private val agentResults = ConcurrentHashMap<String, String>()

    /** The service owns the session. Only valid once bound. */
    private lateinit var service: KeepAliveService
    private val ssh: SshManager get() = service.ssh

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as KeepAliveService.LocalBinder).service
            bound = true
            // The page asks for whatever the service is holding, so connection
            // state and terminal output survive an Activity recreate.
            if (!destroyed) web.loadUrl("file:///android_asset/ui/index.html")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
            if (!destroyed) callJs("window.__forceDisconnect()")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Held until the page is ready: the service binds asynchronously.
        pendingIntent = intent

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#08090C"))
            fitsSystemWindows = true
        }

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#08090C"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // Without this, WebView zooms text when the viewport changes
                // (e.g. when the IME resizes it), messing with cell width.
                @Suppress("DEPRECATION")
                setUseWideViewPort(false)
                @Suppress("DEPRECATION")
                setLoadWithOverviewMode(false)
                textZoom = 100
                setNeedInitialFocus(true)
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    if (destroyed || !bound || pageReady) return
                    pageReady = true

                    // The service reports to this activity from here on.
                    service.listener = this@MainActivity

                    // A fresh Activity starts with empty JS state, which would
                    // leave us showing Desconectado over a live SSH connection.
                    // Ask for a full snapshot.
                    callJs("window.__restore(${service.snapshot()})")

                    // A notification tap that arrived before the service was
                    // bound, or before the page was ready, is held to here.
                    pendingIntent?.let { handleIntent(it) }
                    pendingIntent = null
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean = true // Never navigate away from the bundled UI.
            }
            addJavascriptInterface(Bridge(), "Native")
            isFocusableInTouchMode = true
        }

        // Remote debugging of the page stays off.
        WebView.setWebContentsDebuggingEnabled(false)

        keyBar = KeyBarView(this) { button ->
            onKeyBarPress(button)
        }.apply { visibility = View.GONE }

        root.addView(web, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        root.addView(keyBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        setContentView(root)

        // Notices when the soft keyboard is dismissed by the system, so the
        // page can follow.
        watchKeyboardHidden(root)

        // Bind now so the service exists (and can be bound and hold state)
        // even before the connection has been established.
        bindingRequested = bindService(
            Intent(this, KeepAliveService::class.java),
            serviceConnection,
            BIND_AUTO_CREATE
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (pageReady && bound) {
            handleIntent(intent)
        } else {
            // Not bound yet (or the page hasn't finished loading): held until
            // the page is ready.
            pendingIntent = intent
        }
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_ATTACH -> {
                // Only an explicit, one-shot instruction to jump into a session.
                val tmux = intent.getStringExtra(EXTRA_TMUX) ?: ""
                val session = intent.getStringExtra(EXTRA_SESSION) ?: ""
                callJs("window.__attachRequest(${JSONObject.quote(tmux)}, ${JSONObject.quote(session)})")
            }
            ACTION_DISCONNECT -> {
                ssh.disconnect()
                callJs("window.__forceDisconnect()")
            }
        }
    }

    private fun onKeyBarPress(id: String) {
        // The keyboard button belongs to the UI (show/hide the soft keyboard);
        // every other id is a key for the page to send.
        if (id == "kbd") {
            toggleKeyboard()
            return
        }
        callJs("window.__key(${JSONObject.quote(id)})")
    }

    private fun toggleKeyboard() {
        callJs("window.__keyboard('toggle')")
    }

    // --- Soft keyboard / back handling -----------------------------------
    //
    // The "hidden" callback is emitted once per shown->hidden edge rather
    // than on every layout pass.

    private var imeShown = false

    private fun watchKeyboardHidden(root: View) {
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val screenHeight = root.rootView.height
            // If the visible area shrank by more than ~15% of the screen, a
            // soft keyboard (or similar IME) is up.
            val nowShown = screenHeight > 0 && (screenHeight - visible.bottom) > screenHeight * 0.15
            if (imeShown && !nowShown && pageReady) {
                callJs("window.__keyboard('hidden')")
            }
            imeShown = nowShown
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backable) {
                callJs("window.__back()")
            } else {
                // Default: BACK closes the app outright.
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // --- SshManager.Listener (called from background threads; post to UI) ---

    override fun onOutput(shellId: Int, chunk: ByteArray) {
        // A late callback can land here after the activity has been torn
        // down; it must not reach the destroyed WebView.
        if (destroyed) return

        val buf = pending.getOrPut(shellId) { ByteArrayOutputStream() }
        synchronized(buf) { buf.write(chunk) }

        // Coalesce bursts (e.g. `cat` of a big file) into one WebView hop
        // per frame instead of one per read.
        if (flushQueued.compareAndSet(false, true)) {
            ui.postDelayed({
                flushQueued.set(false)
                if (destroyed) return@postDelayed
                for ((id, stream) in pending) {
                    val bytes: ByteArray
                    synchronized(stream) {
                        bytes = stream.toByteArray()
                        stream.reset()
                    }
                    if (bytes.isNotEmpty()) {
                        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        web.evaluateJavascript("window.__rx(${id},'${b64}')", null)
                    }
                }
            }, 16)
        }
    }

    override fun onShellClosed(shellId: Int) {
        // Same delay as the flush in onOutput: the frame with this shell's last output goes first.
        ui.postDelayed({
            pending.remove(shellId)
            callJs("window.__shellClosed($shellId)")
        }, 16)
    }

    override fun onStatus(state: String, detail: String) {
        ui.post {
            if (destroyed) return@post
            when (state) {
                "connected" -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                "closed", "error" -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        callJs("window.__status(${JSONObject.quote(state)}, ${JSONObject.quote(detail)})")
    }

    private fun callJs(js: String) {
        ui.post { if (!destroyed && pageReady) web.evaluateJavascript(js, null) }
    }

    override fun onDestroy() {
        destroyed = true

        if (bound) {
            if (service.listener === this) service.listener = null
            if (isFinishing) {
                // Closing the app means closing the connection with it. A
                // *configuration* change (rotation) is not finishing, and the
                // service simply outlives this instance.
                ssh.disconnect()
            }
            bound = false
        }
        if (bindingRequested) unbindService(serviceConnection)

        ui.removeCallbacksAndMessages(null)
        pending.clear()
        io.shutdownNow()

        // Drop the bridge before destroying the WebView.
        web.removeJavascriptInterface("Native")
        web.destroy()
        super.onDestroy()
    }

    // --- JavaScript bridge -----------------------------------------------

    /** Last manifest the update check saw. */
    @Volatile
    private var latestUpdate: JSONObject? = null
    private val updating = AtomicBoolean(false)

    private fun updateState(state: String, progressOrError: String) {
        callJs("window.__updateState(${JSONObject.quote(state)}, ${JSONObject.quote(progressOrError)})")
    }

    private fun askNotificationPermission() {
        // Needed only for the foreground-service notification on Android 13+.
        // A denial is not an error: the connection works, it just cannot show
        // that it is kept alive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
    }

    private inner class Bridge {

        @JavascriptInterface
        fun connect(configJson: String) {
            val cfg = JSONObject(configJson)
            val profile = SshProfile(
                host = cfg.optString("host").trim(),
                port = cfg.optInt("port", 22),
                user = cfg.optString("user").trim(),
                authType = cfg.optString("authType", "password"),
                password = cfg.optString("password"),
                privateKey = cfg.optString("privateKey"),
                passphrase = cfg.optString("passphrase"),
            )
            val expected = SecureStore.hostKey(this@MainActivity, profile.endpoint)
            ui.post {
                service.connect(profile, expected, cfg.optInt("cols", 80), cfg.optInt("rows", 24))
            }
        }

        @JavascriptInterface
        fun disconnect() {
            ssh.disconnect()
        }

        @JavascriptInterface
        fun isConnected(): Boolean = ssh.isConnected

        @JavascriptInterface
        fun openShell(shellId: Int, cols: Int, rows: Int, command: String) {
            ssh.openShell(shellId, cols, rows, command)
        }

        @JavascriptInterface
        fun closeShell(shellId: Int) {
            pending.remove(shellId)
            ui.post { service.closeShell(shellId) }
        }

        @JavascriptInterface
        fun send(shellId: Int, text: String) {
            ssh.send(shellId, text.toByteArray(Charsets.UTF_8))
        }

        @JavascriptInterface
        fun resize(shellId: Int, cols: Int, rows: Int) {
            ssh.resize(shellId, cols, rows)
        }

        /**
         * Reads the saved sessions on the server, off the UI thread (it runs
         * python3 over SSH). The result is kept until the page takes it, and
         * is announced by a `__sessionsReady()` callback.
         */
        @JavascriptInterface
        fun loadSessions() {
            io.execute {
                val json: String = try {
                    val script = assets.open("sessions.py").use { it.readBytes() }
                    val b64 = Base64.encodeToString(script, Base64.NO_WRAP)
                    // Piped to python3's stdin so the script never has to be
                    // quoted or written to disk on the server.
                    val out = ssh.exec("echo '$b64' | base64 -d | python3 - 2>/dev/null", 60_000)
                    val leading = out.indexOf('{')
                    if (leading >= 0) out.substring(leading).trim() else ""
                } catch (e: Exception) {
                    errorJson(e.message ?: "No se pudieron leer las sesiones")
                }
                sessionsJson = json.ifEmpty { errorJson("El servidor no devolvió sesiones (¿hay python3?)") }
                callJs("window.__sessionsReady()")
            }
        }

        @JavascriptInterface
        fun takeSessions(): String = sessionsJson

        /**
         * Deletes saved sessions from the server's disk. Only `.jsonl` paths
         * under a `/projects/` or `/sessions/` directory, without `..`, are
         * accepted.
         */
        @JavascriptInterface
        fun deleteSessions(pathsJson: String) {
            io.execute {
                var deleted = 0
                var error = ""
                try {
                    val arr = JSONArray(pathsJson)
                    val safe = buildList {
                        for (i in 0 until arr.length()) {
                            val p = arr.getString(i)
                            val inSessionTree = p.endsWith(".jsonl") &&
                                (p.contains("/projects/") || p.contains("/sessions/")) &&
                                !p.contains("..")
                            if (inSessionTree) add(SshManager.shellQuote(p))
                        }
                    }
                    if (safe.isEmpty()) {
                        error = "Ninguna ruta válida para borrar"
                    } else {
                        val quoted = safe.joinToString(" ")
                        // Count what is actually gone, not what was asked for:
                        // anything left behind still exists.
                        val probe = ssh.exec("rm -f -- $quoted; for f in $quoted; do [ -e \"\$f\" ] && echo QUEDA; done | wc -l", 60_000)
                        val left = probe.trim().lines().lastOrNull()?.trim()?.toIntOrNull() ?: 0
                        deleted = safe.size - left
                        if (left > 0) error = "$left no se pudieron borrar (¿permisos?)"
                    }
                } catch (e: Exception) {
                    error = e.message ?: "Error al borrar"
                }
                callJs("window.__deleted($deleted, ${JSONObject.quote(error)})")
            }
        }

        /**
         * Ships a script bundled inside the APK to the server over the exec
         * channel as base64, into ~/.local/bin, and marks it executable.
         */
        @JavascriptInterface
        fun installHelper(asset: String, name: String) {
            io.execute {
                var message: String
                var ok: Boolean
                try {
                    val script = assets.open(asset).use { it.readBytes() }
                    val b64 = Base64.encodeToString(script, Base64.NO_WRAP)
                    // The name ends up in a shell command on the remote, so it
                    // stays quoted.
                    val dest = "\$HOME/.local/bin/" + SshManager.shellQuote(name)
                    val out = ssh.exec(
                        "mkdir -p \$HOME/.local/bin && echo '$b64' | base64 -d > $dest && chmod +x $dest && echo INSTALADO:$dest",
                        60_000
                    ).trim()
                    ok = out.contains("INSTALADO:")
                    message = if (ok) out.substringAfter("INSTALADO:").trim() else out.take(160).ifEmpty { "el servidor no respondió" }
                } catch (e: Exception) {
                    ok = false
                    message = e.message ?: "error desconocido"
                }
                callJs("window.__helperInstalled(${JSONObject.quote(name)}, $ok, ${JSONObject.quote(message)})")
            }
        }

        /**
         * Runs shard-agent on the server and hands its JSON back. The result
         * is kept until the page takes it, and is announced by an
         * `__agentResult()` callback.
         */
        @JavascriptInterface
        fun agent(args: String, tag: String) {
            io.execute {
                val json: String = try {
                    val out = ssh.exec("\$HOME/.local/bin/shard-agent $args 2>/dev/null", 45_000)
                    val i = out.indexOf('{')
                    if (i >= 0) out.substring(i).trim()
                    else JSONObject().put("ok", false).put("error", "shard-agent no respondió (¿está instalado?)").toString()
                } catch (e: Exception) {
                    JSONObject().put("ok", false).put("error", e.message ?: "error").toString()
                }
                agentResults[tag] = json
                callJs("window.__agentResult(${JSONObject.quote(tag)})")
            }
        }

        @JavascriptInterface
        fun takeAgentResult(tag: String): String = agentResults.remove(tag) ?: ""

        @JavascriptInterface
        fun setWatch(enabled: Boolean, seconds: Int) {
            ui.post { service.setWatch(enabled, seconds) }
        }

        @JavascriptInterface
        fun saveUiState(json: String) {
            // Bounded: this is restored verbatim into a page that will replay it.
            if (!destroyed && json.length < 2_000_000) service.setUiState(json)
        }

        @JavascriptInterface
        fun saveProfile(json: String) {
            SecureStore.save(this@MainActivity, json)
        }

        @JavascriptInterface
        fun loadProfile(): String = SecureStore.load(this@MainActivity) ?: ""

        @JavascriptInterface
        fun clearProfile() {
            SecureStore.clear(this@MainActivity)
        }

        @JavascriptInterface
        fun forgetHostKey() {
            if (service.endpoint.isNotEmpty()) SecureStore.forgetHostKey(this@MainActivity, service.endpoint)
        }

        @JavascriptInterface
        fun setKeyBar(visible: Boolean) {
            ui.post { keyBar.visibility = if (visible) View.VISIBLE else View.GONE }
        }

        @JavascriptInterface
        fun setKeyLayout(json: String) {
            ui.post { keyBar.applyLayout(json) }
        }

        @JavascriptInterface
        fun setModifiers(ctrl: Boolean, alt: Boolean, shift: Boolean) {
            // Runs whether or not the bar is visible, so the highlight is
            // already correct the moment the bar is shown again.
            ui.post { keyBar.setModifiers(ctrl, alt, shift) }
        }

        @JavascriptInterface
        fun setBackable(value: Boolean) {
            backable = value
        }

        @JavascriptInterface
        fun startKeepAlive(detail: String) {
            ui.post {
                askNotificationPermission()
                KeepAliveService.start(this@MainActivity, detail)
            }
        }

        @JavascriptInterface
        fun stopKeepAlive() {
            ui.post { service.stopKeepAlive() }
        }

        @JavascriptInterface
        fun showKeyboard() {
            ui.post {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                web.requestFocus()
                imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        @JavascriptInterface
        fun hideKeyboard() {
            ui.post {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(web.windowToken, 0)
            }
        }

        @JavascriptInterface
        fun copy(text: String) {
            ui.post {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("shard-vps", text))
                Toast.makeText(this@MainActivity, "Copiado", Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun paste(): String {
            // Synchronous: the page reads the clip text as the return value.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return ""
            if (clip.itemCount == 0) return ""
            return clip.getItemAt(0).coerceToText(this@MainActivity).toString()
        }

        @JavascriptInterface
        fun toast(message: String) {
            ui.post { Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show() }
        }

        @JavascriptInterface
        fun appVersion(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun checkUpdate(manual: Boolean) {
            Updater.run {
                val manifest = Updater.fetchLatest()
                latestUpdate = manifest
                callJs("window.__update(${JSONObject()
                    .put("manual", manual)
                    .put("ok", manifest != null)
                    .put("current", BuildConfig.VERSION_NAME)
                    .put("newer", manifest != null && Updater.isNewer(manifest))
                    .apply {
                        if (manifest != null) {
                            put("version", manifest.optString("versionName"))
                            put("notes", manifest.optJSONArray("notes") ?: JSONArray())
                            put("size", manifest.optLong("size", 0))
                        }
                    }})")
            }
        }

        /**
         * Installs the last manifest the update check saw, and refuses to run
         * unless it is newer than what is installed.
         */
        @JavascriptInterface
        fun installUpdate() {
            val manifest = latestUpdate
            if (manifest == null || !Updater.isNewer(manifest)) {
                updateState("error", "No hay una versión nueva para instalar")
                return
            }
            if (!packageManager.canRequestPackageInstalls()) {
                updateState("permiso", "")
                ui.post {
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")))
                }
                return
            }
            if (!updating.compareAndSet(false, true)) return
            Updater.run {
                try {
                    val apk = Updater.download(this@MainActivity, manifest) { pct ->
                        updateState("progreso", pct.toString())
                    }
                    updateState("instalando", "")
                    Updater.install(this@MainActivity, apk)
                } catch (e: Exception) {
                    updateState("error", e.message ?: e.javaClass.simpleName)
                } finally {
                    updating.set(false)
                }
            }
        }

        @JavascriptInterface
        fun quit() {
            ui.post { finish() }
        }

        private fun errorJson(msg: String): String =
            JSONObject()
                .put("ok", false).put("error", msg).put("sessions", JSONArray()).toString()
    }
}
