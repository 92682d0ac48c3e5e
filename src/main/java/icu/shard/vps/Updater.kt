/*
 * Updates the app from a published manifest. fetchLatest reads the manifest, isNewer compares its
 * versionCode with the running build, download streams the APK into the cache while reporting
 * progress, and install passes it to a PackageInstaller session. The network calls block, so
 * callers queue them through run on a single background thread, where they execute in submission
 * order. install registers a receiver for the session's status broadcast and opens the system
 * confirmation when one is requested.
 */
package icu.shard.vps

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Actualización de la app: lee el manifiesto de la versión publicada
 * (`versionCode`, `versionName`, `notes`, `size`, `url`), baja el APK a la caché y se
 * lo pasa al PackageInstaller del sistema.
 */
object Updater {
    /**
     * The same action names the receiver's filter and the status PendingIntent, and the
     * PendingIntent is limited to this package.
     */
    private const val ACTION_STATUS = "icu.shard.vps.INSTALL_STATUS"

    /** URL del manifiesto. La propiedad `icu.shard.vps.updateUrl` la cambia (pruebas, stubs/). */
    @Volatile
    var manifestUrl: String = System.getProperty("icu.shard.vps.updateUrl") ?: "https://shard.icu/vps/update.json"

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "shard-update").apply { isDaemon = true }
    }

    fun run(block: () -> Unit) {
        worker.execute(block)
    }

    /** El manifiesto publicado, o null si no se pudo leer. */
    fun fetchLatest(): JSONObject? = try {
        val conn = open(URL(manifestUrl))
        try {
            // A reply other than 200, a network error or invalid JSON all yield null. The
            // connection is released in finally in every case.
            if (conn.responseCode == 200) JSONObject(conn.inputStream.reader().readText()) else null
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * A missing or non-numeric versionCode is read as 0.
     */
    fun isNewer(manifest: JSONObject): Boolean = manifest.optInt("versionCode") > BuildConfig.VERSION_CODE

    /** Baja el APK del manifiesto (su `url` es relativa al manifiesto) avisando cada porcentaje entero. */
    fun download(ctx: Context, manifest: JSONObject, onProgress: (Int) -> Unit): File {
        // The manifest's url is resolved against the manifest address. For example, a bare
        // "app.apk" lands next to the manifest, while an absolute url replaces it entirely.
        val conn = open(URL(URL(manifestUrl), manifest.getString("url")))
        try {
            if (conn.responseCode != 200) throw IllegalStateException("La descarga falló (HTTP ${conn.responseCode})")
            // Uses Content-Length when the server sends it, otherwise the manifest's size. With
            // neither, total is 0.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: manifest.optLong("size", 0)
            // A fixed file name, so each download overwrites the previous one.
            val apk = File(ctx.cacheDir, "update.apk")
            conn.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var last = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // Example: with total 200000, after 65536 bytes this gives 32.
                        // coerceAtMost keeps it at 100 if more arrives than announced. With total
                        // 0, every step yields 0.
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else 0
                        // Reports only when the whole percentage changes, so each value is sent
                        // once.
                        if (pct != last) {
                            last = pct
                            onProgress(pct)
                        }
                    }
                }
            }
            return apk
        } finally {
            conn.disconnect()
        }
    }

    /** Entrega el APK al PackageInstaller; si el sistema pide confirmación, la abre. */
    fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        // A full-install session: the APK is written into it, flushed, then committed.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("app.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Registered on the application context so it outlives ctx. It stays until the first
            // status that is not a request for user action, then unregisters itself.
            ctx.applicationContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        context.unregisterReceiver(this)
                        return
                    }
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    // The receiver's context is not an activity, so the activity start needs
                    // NEW_TASK.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
            // The session id serves as the request code, giving each session its own
            // PendingIntent. It is mutable so the installer can add its status extras.
            val status = PendingIntent.getBroadcast(
                ctx, id, Intent(ACTION_STATUS).setPackage(ctx.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            session.commit(status.intentSender)
        }
    }

    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
    }
}
