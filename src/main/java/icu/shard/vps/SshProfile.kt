package icu.shard.vps

/** Datos de una conexión SSH, tal como llegan del formulario de la página. */
data class SshProfile(
    val host: String,
    val port: Int,
    val user: String,
    val authType: String,
    val password: String,
    val privateKey: String,
    val passphrase: String,
) {
    // Clave de la huella guardada: "user@host:port".
    val endpoint: String get() = "$user@$host:$port"
}
