/*
 * Keeps one SSH session running in a foreground service so that it outlives the activity that
 * drives it. A bound activity calls connect, closeShell and setUiState through LocalBinder.
 * SshManager reports back through onStatus, onOutput and onShellClosed. Each of these records what
 * snapshot needs (status, detail, a replay buffer per shell) before forwarding to listener, so a
 * recreated activity can rebuild its tabs from snapshot. A closed or error status clears the
 * buffers and stops the watch and the service. The optional watch polls shard-agent on its own
 * thread and posts a notification when an agent goes from working to waiting.
 */
package icu.shard.vps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dueño de la sesión SSH: la conexión sobrevive a la Activity. Es el listener del
 * [SshManager], guarda lo que hace falta para [snapshot] (estado, huella, historial de
 * cada pestaña, estado de la página) y reenvía cada aviso a [listener], la Activity.
 */
class KeepAliveService : Service(), SshManager.Listener {

    /**
     * CHANNEL is a low-importance channel for the ongoing connection notification, and
     * CHANNEL_WATCH is a default-importance channel for agent alerts. EXTRA_DETAIL carries the
     * notification text from start to onStartCommand.
     */
    companion object {
        private const val CHANNEL = "keepalive"
        private const val CHANNEL_WATCH = "watch"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_DETAIL = "detail"

        /** Pasa el servicio a primer plano, con [detail] en su notificación. */
        fun start(context: Context, detail: String) {
            // After startForegroundService, Android requires the service to call startForeground
            // soon; onStartCommand does that on every start.
            context.startForegroundService(
                Intent(context, KeepAliveService::class.java).putExtra(EXTRA_DETAIL, detail)
            )
        }
    }

    /**
     * Returns the service instance itself, so an activity in the same process calls its methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: KeepAliveService get() = this@KeepAliveService
    }

    private val binder = LocalBinder()
    /**
     * Lets onStatus, on whatever thread SshManager calls it, run setWatch and stopKeepAlive on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    val ssh = SshManager(this)
    /**
     * Set and cleared by the activity while callback threads read it; when it is null, events are
     * still recorded, just not forwarded.
     */
    @Volatile var listener: SshManager.Listener? = null
    /**
     * Has the form user@host:port of the last connect; onStatus uses it as the key when it saves a
     * first-seen fingerprint.
     */
    var endpoint: String = ""
        private set

    /**
     * Null or blank means no fingerprint was stored for this endpoint, so the next "connected"
     * status saves one.
     */
    private var expected: String? = null
    @Volatile private var state = "closed"
    @Volatile private var detail = ""
    @Volatile private var uiState = ""
    /**
     * Keyed by shell id. Output appends and snapshot reads happen on different threads, so each
     * buffer is also locked on itself.
     */
    private val replays = ConcurrentHashMap<Int, ReplayBuffer>()

    /**
     * A single daemon thread: polls never run at the same time, and the thread does not keep the
     * process alive.
     */
    private val watcher = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "shard-watch").apply { isDaemon = true }
    }
    private var watch: ScheduledFuture<*>? = null
    /**
     * Holds session → state from the previous poll. Only pollAgents on the watcher thread rewrites
     * it.
     */
    private val agentStates = HashMap<String, String>()

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(listOf(
            NotificationChannel(CHANNEL, "Conexión activa", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_WATCH, "Agentes", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_DETAIL) ?: ""
        // The two request codes differ (1 and 0), so these two PendingIntents never replace each
        // other. SINGLE_TOP delivers the disconnect action to a running MainActivity as a new
        // intent.
        val disconnect = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_DISCONNECT)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Conectado")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                "Desconectar", disconnect
            ).build())
            .build()
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    /**
     * endpoint and expected are set before ssh.connect, so they are already in place when the
     * "connected" status arrives. Clearing replays drops output from the previous session.
     */
    fun connect(profile: SshProfile, expected: String?, cols: Int, rows: Int) {
        endpoint = profile.endpoint
        this.expected = expected
        replays.clear()
        ssh.connect(profile, expected, cols, rows)
    }

    fun closeShell(id: Int) {
        replays.remove(id)
        ssh.closeShell(id)
    }

    fun setUiState(json: String) {
        uiState = json
    }

    fun stopKeepAlive() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Todo lo que una Activity nueva necesita para mostrar lo mismo (`__restore`). */
    fun snapshot(): String = JSONObject()
        .put("state", state)
        .put("detail", detail)
        .put("fingerprint", ssh.fingerprint)
        .put("shells", JSONArray(ssh.shellSnapshot().map { shell ->
            val replay = replays[shell.getInt("id")]?.let { synchronized(it) { it.bytes() } } ?: ByteArray(0)
            // The buffer is copied under its own lock; a shell with no output yet gets an empty
            // array. put returns the same object, so the map yields each shell entry with "replay"
            // added.
            shell.put("replay", Base64.encodeToString(replay, Base64.NO_WRAP))
        }))
        .put("ui", uiState)
        .toString()

    // --- SshManager.Listener: se guarda lo que snapshot() necesita y se reenvía ---

    override fun onStatus(state: String, detail: String) {
        // Only these four statuses are remembered for snapshot. Others, such as "shell-open", are
        // forwarded but leave state and detail as they were.
        if (state in listOf("connecting", "connected", "closed", "error")) {
            this.state = state
            this.detail = detail
        }
        // TOFU: la primera conexión a un endpoint guarda su huella.
        if (state == "connected" && expected.isNullOrBlank()) SecureStore.saveHostKey(this, endpoint, detail)
        // A session that ends this way leaves nothing to replay. The watch and the foreground
        // service stop together on the main thread.
        if (state == "closed" || state == "error") {
            replays.clear()
            main.post {
                setWatch(false, 0)
                stopKeepAlive()
            }
        }
        // Recording happens before forwarding, so a snapshot taken in response to this event
        // already shows the new state.
        listener?.onStatus(state, detail)
    }

    override fun onOutput(shellId: Int, chunk: ByteArray) {
        val replay = replays.getOrPut(shellId) { ReplayBuffer() }
        synchronized(replay) { replay.append(chunk) }
        listener?.onOutput(shellId, chunk)
    }

    override fun onShellClosed(shellId: Int) {
        replays.remove(shellId)
        listener?.onShellClosed(shellId)
    }

    // --- Vigilancia de agentes: avisa cuando uno pasa de "working" a "waiting" ---

    fun setWatch(enabled: Boolean, seconds: Int) {
        // cancel(false) lets a poll that is already running finish. Calling with enabled false
        // only stops the watch.
        watch?.cancel(false)
        watch = null
        if (!enabled) return
        // At least one second, so 0 or a negative value becomes 1. Fixed delay counts from the end
        // of each poll, so a slow exec never stacks polls.
        val period = seconds.coerceAtLeast(1).toLong()
        watch = watcher.scheduleWithFixedDelay({ pollAgents() }, 0, period, TimeUnit.SECONDS)
    }

    private fun pollAgents() {
        if (!ssh.isConnected) return
        try {
            val out = ssh.exec("\$HOME/.local/bin/shard-agent status 2>/dev/null", 45_000)
            // Skips anything printed before the first '{'. If there is no '{', indexOf gives -1,
            // substring throws, and the catch below ignores this poll.
            val agents = JSONObject(out.substring(out.indexOf('{'))).getJSONArray("agents")
            val now = HashMap<String, String>()
            for (i in 0 until agents.length()) {
                val agent = agents.getJSONObject(i)
                val session = agent.optString("session")
                now[session] = agent.optString("state")
                // Notifies only on a working→waiting change between two consecutive polls. The
                // first poll never notifies, because agentStates starts empty.
                if (agentStates[session] == "working" && now[session] == "waiting") notifyWaiting(agent)
            }
            // Sessions missing from this poll are dropped, so a session that reappears as waiting
            // does not notify.
            agentStates.clear()
            agentStates.putAll(now)
        } catch (_: Exception) {
            // Sin respuesta válida esta vez: se vuelve a intentar en la próxima vuelta.
        }
    }

    private fun notifyWaiting(agent: JSONObject) {
        val session = agent.optString("session")
        val attach = Intent(this, MainActivity::class.java)
            .setAction(MainActivity.ACTION_ATTACH)
            .putExtra(MainActivity.EXTRA_TMUX, agent.optString("tmux"))
            .putExtra(MainActivity.EXTRA_SESSION, session)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code and the notification id both come from session.hashCode(), so a repeat
        // alert for the same session replaces the earlier one.
        val tap = PendingIntent.getActivity(
            this, session.hashCode(), attach,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL_WATCH)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("${agent.optString("tool")} espera en ${agent.optString("cwd")}")
            .setContentText(agent.optString("title"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(session.hashCode(), notification)
    }

    override fun onDestroy() {
        // shutdownNow interrupts a poll in progress before the SSH session is shut down.
        watcher.shutdownNow()
        ssh.shutdown()
        super.onDestroy()
    }
}
