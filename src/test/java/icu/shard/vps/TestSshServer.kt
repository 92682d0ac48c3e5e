package icu.shard.vps

import java.io.Closeable
import java.io.File
import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.json.JSONObject

/**
 * An SSH server inside the test on 127.0.0.1 (Apache MINA sshd): shells and commands
 * run this machine's /bin/sh with [home] as HOME (and as tmux's folder). Each start makes a new host key.
 */
class TestSshServer(private val home: File, port: Int = 0) : Closeable {
    var clientKey: PublicKey? = null

    private val env = "export HOME='$home' TMUX_TMPDIR='$home'; "
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        publickeyAuthenticator = PublickeyAuthenticator { user, key, _ ->
            user == USER && clientKey?.let { KeyUtils.compareKeys(it, key) } == true
        }
        // script(1) gives the shell a terminal, as a real server's pty does.
        shellFactory = sh("exec script -qfc '/bin/sh -i' /dev/null")
        commandFactory = CommandFactory { channel, command -> sh(command).createShell(channel) }
        start()
    }

    private fun sh(line: String) = ProcessShellFactory(env + line, "/bin/sh", "-c", env + line)

    val port: Int get() = server.port

    /** The page's connect JSON for this server, with [auth] laid over the password login. */
    fun profile(vararg auth: Pair<String, Any>): String = JSONObject()
        .put("host", "127.0.0.1").put("port", port).put("user", USER)
        .put("authType", "password").put("password", PASSWORD)
        .apply { auth.forEach { (k, v) -> put(k, v) } }
        .toString()

    override fun close() {
        server.stop(true)
    }

    companion object {
        const val USER = "dev"
        const val PASSWORD = "secreto"
    }
}
