package icu.shard.vps

import android.util.Base64
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Multiplexado de **pestañas SSH** sobre una sola sesión. JSch no tiene "pestañas": hay
 * una conexión TCP y cada pestaña es un canal "shell" aparte. Esta clase mantiene esa
 * sesión y un mapa de canales, y enruta la salida de cada uno por un `shellId`.
 *
 * El trabajo SSH que bloquea (connect, escritura, apertura y cierre de canales) corre en
 * un único hilo dedicado; la lectura de cada pestaña corre en su propio hilo.
 *
 * Seguridad segura por defecto:
 *  - Host key: TOFU. La primera vez se guarda la huella (capturada en [check]); las
 *    siguientes se verifican de forma estricta (yes).
 *  - Credenciales en memoria y entregadas directamente a JSch.
 */
class SshManager(private val listener: Listener) {

    interface Listener {
        // Conexión de la sesión: "connected" | "closed" | "error" | "connecting".
        fun onStatus(state: String, detail: String)

        // Salida de una pestaña identificada por `shellId`.
        fun onOutput(shellId: Int, chunk: ByteArray)

        // Una pestaña terminó (el shell del servidor salió o el canal se cerró).
        fun onShellClosed(shellId: Int)
    }

    private class Shell(
        val channel: ChannelShell,
        val out: OutputStream,
        var cols: Int,
        var rows: Int
    )

    // Un único hilo: el trabajo SSH queda secuencial y se evitan carreras al
    // cerrar/escribir desde distintos hilos.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ssh-worker").apply { isDaemon = true }
    }

    @Volatile private var session: Session? = null

    // shellId -> canal. Acceso desde worker y desde el lector de cada canal.
    private val shells = ConcurrentHashMap<Int, Shell>()

    @Volatile private var lastFingerprint: String = ""
    val fingerprint: String get() = lastFingerprint
    val isConnected: Boolean get() = session?.isConnected == true

    // true mientras cerramos a propósito (teardown/reconexión/disconnect). Así, el EOF del
    // lector del shell NO se trata como un cierre de la pestaña ni de la sesión.
    @Volatile private var closing = false

    // Conecta la sesión y abre UNA pestaña inicial (la 1). `knownFingerprint` es la huella
    // guardada.
    fun connect(profile: SshProfile, knownFingerprint: String?, cols: Int, rows: Int) {
        worker.execute {
            try {
                // Los shells que mueren como EFECTO de reemplazar la sesión no son un
                // cierre real: detenemos el aviso de desconexión antes de cerrarlos.
                closing = true
                teardown()
                closing = false
                listener.onStatus("connecting", "Conectando a ${profile.endpoint}...")

                val jsch = JSch()
                if (profile.authType == "key" && profile.privateKey.isNotBlank()) {
                val keyBytes = (profile.privateKey.trimEnd() + "\n").toByteArray(Charsets.UTF_8)
                val passBytes = profile.passphrase.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
                    jsch.addIdentity("shard-vps", keyBytes, null, passBytes)
                }

                val repo = TofuRepository(knownFingerprint)
                jsch.hostKeyRepository = repo

                val sess = jsch.getSession(profile.user, profile.host, profile.port)
                sess.setConfig("StrictHostKeyChecking", if (knownFingerprint.isNullOrBlank()) "no" else "yes")
                // Preferir clave; permitir contraseña como respaldo y keyboard-interactive.
                sess.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password")
                if (profile.authType == "password") {
                    sess.setPassword(profile.password)
                }
                // Proveer la contraseña por cualquiera de las dos vías de respuesta.
                sess.userInfo = PasswordPrompt(profile.password)
                sess.serverAliveInterval = 30_000
                // Hilo de la sesión como daemon: no impide que el proceso termine.
                sess.setDaemonThread(true)
                session = sess
                sess.connect(20_000)

                lastFingerprint = repo.seen
                session = sess

                // Pestaña inicial: siempre la ID 1.
                openShellInternal(1, cols, rows)

                listener.onStatus("connected", lastFingerprint)
            } catch (e: Exception) {
                teardown()
                listener.onStatus("error", describe(e))
            }
        }
    }

    // Abre una nueva pestaña (canal shell) y arranca su lectura. Si pasa un [command] no
    // vacío, lo envía al shell justo después de abrirlo, todo dentro del mismo hilo para
    // que los bytes se emitan en orden.
    fun openShell(shellId: Int, cols: Int, rows: Int, command: String = "") {
        worker.execute {
            // Un id ya abierto se rechaza sin tocar la pestaña viva que lo tiene.
            if (shells.containsKey(shellId)) {
                listener.onStatus("shell-error", JSONObject().put("id", shellId).put("message", "La pestaña ya existe").toString())
                return@execute
            }
            try {
                openShellInternal(shellId, cols, rows)
                if (command.isNotEmpty()) {
                    shells[shellId]?.out?.apply {
                        write((command + "\r").toByteArray(Charsets.UTF_8))
                        flush()
                    }
                }
                listener.onStatus("shell-open", shellId.toString())
            } catch (e: Exception) {
                channelError(shellId, e)
            }
        }
    }

    private fun channelError(shellId: Int, e: Exception) {
        // Fallo de canal: si la sesión murió, es un cierre real; si no, solo esta pestaña.
        if (!isConnected) {
            teardown()
            listener.onStatus("closed", "La conexión SSH se perdió: ${describe(e)}")
        } else {
            shells.remove(shellId)?.let { runCatching { it.channel.disconnect() } }
            listener.onStatus("shell-error", JSONObject().put("id", shellId).put("message", describe(e)).toString())
        }
    }

    // Resumen de las pestañas vivas (id, cols, rows).
    fun shellSnapshot(): List<JSONObject> = shells.map { (id, shell) ->
        JSONObject().put("id", id).put("cols", shell.cols).put("rows", shell.rows)
    }

    private fun openShellInternal(shellId: Int, cols: Int, rows: Int) {
        val sess = session ?: throw IllegalStateException("No hay sesión SSH abierta")
        check(!shells.containsKey(shellId)) { "La pestaña ya existe" }
        val channel = sess.openChannel("shell") as ChannelShell
        try {
            channel.setPtyType("xterm-256color", cols, rows, cols * 8, rows * 17)
            val inStream = channel.inputStream
            val outStream = channel.outputStream
            val shell = Shell(channel, outStream, cols, rows)
            channel.connect(15_000)
            shells[shellId] = shell
            startReader(shellId, inStream, shell)
        } catch (e: Exception) {
            // Si algo falla, cerramos para no dejar un ChannelShell colgado en la sesión.
            channel.disconnect()
            throw e
        }
    }

    fun closeShell(shellId: Int) {
        worker.execute {
            shells.remove(shellId)?.let { runCatching { it.channel.disconnect() } }
        }
    }

    // Un hilo lector POR pestaña. Guarda el handle de SU canal: `shells.remove(id, shell)`
    // solo actúa si sigue siendo ESE canal, así el EOF tardío de un canal ya quitado del
    // mapa no cierra ni avisa por otra pestaña con el mismo shellId.
    private fun startReader(shellId: Int, stream: InputStream, shell: Shell) {
        val t = Thread({
            val buf = ByteArray(16384)
            // El cierre limpio se decide por ESTE canal, no por "hay una sesión viva".
            fun finishCleanly() {
                if (!closing && shells.remove(shellId, shell)) {
                    runCatching { shell.channel.disconnect() }
                    listener.onShellClosed(shellId)
                    if (!isConnected) {
                        teardown()
                        listener.onStatus("closed", "La conexión SSH se cerró")
                    }
                }
            }
            try {
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    if (n > 0 && shells[shellId] === shell) listener.onOutput(shellId, buf.copyOf(n))
                }
            } catch (_: Exception) {
            } finally {
                if (!worker.isShutdown) runCatching { worker.execute { finishCleanly() } }
            }
        }, "ssh-reader-$shellId").apply { isDaemon = true }
        t.start()
    }

    // Input del usuario para una pestaña (tecla/tap/acción).
    fun send(shellId: Int, data: ByteArray) {
        worker.execute {
            try {
                shells[shellId]?.out?.apply {
                    write(data)
                    flush()
                }
            } catch (e: Exception) {
                channelError(shellId, e)
            }
        }
    }

    // El terminal de una pestaña cambió de medida.
    fun resize(shellId: Int, cols: Int, rows: Int) {
        if (cols <= 0 || rows <= 0) return
        worker.execute {
            try {
                shells[shellId]?.let {
                    it.channel.setPtySize(cols, rows, cols * 8, rows * 17)
                    it.cols = cols
                    it.rows = rows
                }
            } catch (_: Exception) {
                // Un resize fallido no tira la sesión.
            }
        }
    }

    // Comando remoto de un solo disparo (no interactivo, no es una pestaña). Devuelve la
    // salida stdout.
    fun exec(command: String, timeoutMs: Long = 30_000): String {
        val sess = session ?: throw IllegalStateException("No hay sesión SSH abierta")
        val ch = sess.openChannel("exec") as ChannelExec
        try {
            ch.setCommand(command)
            ch.setErrStream(null)
            val stream = ch.inputStream
            ch.connect(15_000)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16384)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                if (stream.available() > 0) {
                    val n = stream.read(buf)
                    if (n >= 0) {
                        out.write(buf, 0, n)
                        continue
                    }
                }
                // Se cerró y ya no hay nada por drenar: terminamos.
                if (ch.isClosed) {
                    if (stream.available() <= 0) break
                } else {
                    if (System.currentTimeMillis() > deadline) throw IllegalStateException("El comando tardó demasiado")
                    Thread.sleep(40)
                }
            }
            return out.toString(Charsets.UTF_8.name())
        } finally {
            runCatching { ch.disconnect() }
        }
    }

    fun disconnect() {
        worker.execute {
            closing = true
            teardown()
            listener.onStatus("closed", "Desconectado")
        }
    }

    fun shutdown() {
        disconnect()
        worker.shutdown()
    }

    // Cierra todas las pestañas y la sesión. Solo dentro del worker.
    private fun teardown() {
        val all = shells.values.toList()
        shells.clear()
        all.forEach { runCatching { it.channel.disconnect() } }
        runCatching { session?.disconnect() }
        session = null
    }

    // Proveedor de credenciales: cubre `password` (PasswordAuthentication) y
    // `keyboard-interactive`. Corre dentro del handshake en el worker.
    private class PasswordPrompt(private val password: String) : UserInfo, UIKeyboardInteractive {
        override fun getPassphrase(): String? = null
        override fun getPassword(): String? = password
        override fun promptPassword(message: String?): Boolean = password.isNotEmpty()
        override fun promptPassphrase(message: String?): Boolean = false
        override fun promptYesNo(message: String?): Boolean = false
        override fun showMessage(message: String?) {}
        override fun promptKeyboardInteractive(
            destination: String?, name: String?, instruction: String?,
            prompt: Array<String>?, echo: BooleanArray?
        ): Array<String>? {
            if (password.isEmpty() || prompt == null) return null
            return Array(prompt.size) { password }
        }
    }

    // Repositorio TOFU: registra la huella al primer uso y la compara después.
    //  - expected vacío → NOT_INCLUDED, y se recuerda la huella vista en check()/add()
    //    para persistirla.
    //  - expected no vacío → exigir coincidencia; si cambió, rechazar.
    private inner class TofuRepository(private val expected: String?) : HostKeyRepository {
        var seen: String = ""

        override fun check(host: String?, key: ByteArray?): Int {
            seen = fingerprintOf(key!!)
            return if (expected.isNullOrBlank()) {
                HostKeyRepository.NOT_INCLUDED
            } else if (expected == seen) {
                HostKeyRepository.OK
            } else {
                HostKeyRepository.CHANGED
            }
        }

        override fun add(hostkey: HostKey, ui: UserInfo?) {
            if (seen.isEmpty()) seen = runCatching { fingerprintOf(Base64.decode(hostkey.key, Base64.DEFAULT)) }.getOrDefault("")
        }

        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
        override fun remove(host: String?, type: String?) {}
        override fun remove(host: String?, type: String?, key: ByteArray?) {}
        override fun getKnownHostsRepositoryID(): String = "shard-vps"
    }

    companion object {
        fun fingerprintOf(key: ByteArray): String {
            return "SHA256:" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP or Base64.NO_PADDING)
        }

        // Citación segura para argumentos de un solo disparo en el shell remoto.
        fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
    }

    private fun describe(e: Exception): String {
        val msg = e.message ?: e.javaClass.simpleName
        return when {
            msg.contains("Auth fail", true) -> "Autenticación rechazada: revisá usuario y contraseña o clave."
            msg.contains("Auth cancel", true) -> "Autenticación rechazada: revisá usuario y contraseña o clave."
            msg.contains("HostKey", true) || msg.contains("reject", true) -> "La huella del servidor cambió y no coincide con la guardada. Si cambiaste el VPS, olvidá la huella desde Ajustes; si no, no te conectes."
            msg.contains("UnknownHost", true) || msg.contains("resolve", true) -> "No se pudo resolver el host."
            msg.contains("timeout", true) || msg.contains("timed out", true) -> "Tiempo de espera agotado: ¿el puerto SSH es el correcto?"
            msg.contains("ECONNREFUSED", true) || msg.contains("Connection refused", true) -> "Conexión rechazada en ese puerto."
            msg.contains("invalid privatekey", true) || msg.contains("USERAUTH fail", true) -> "No se pudo leer la clave privada (¿passphrase incorrecta o formato no soportado?)."
            else -> msg
        }
    }
}
