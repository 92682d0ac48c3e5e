package icu.shard.vps

import android.content.Context

/**
 * Lo que la app guarda en el equipo, en sus SharedPreferences privadas: el perfil del
 * formulario (JSON de la página) y la huella del servidor por endpoint (TOFU).
 */
object SecureStore {
    private const val PREFS = "shard-vps"
    private const val PROFILE = "profile"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hostKey(ctx: Context, endpoint: String): String? = prefs(ctx).getString("hostkey:$endpoint", null)

    fun saveHostKey(ctx: Context, endpoint: String, fingerprint: String) {
        prefs(ctx).edit().putString("hostkey:$endpoint", fingerprint).apply()
    }

    fun forgetHostKey(ctx: Context, endpoint: String) {
        prefs(ctx).edit().remove("hostkey:$endpoint").apply()
    }

    fun save(ctx: Context, json: String) {
        prefs(ctx).edit().putString(PROFILE, json).apply()
    }

    fun load(ctx: Context): String? = prefs(ctx).getString(PROFILE, null)

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(PROFILE).apply()
    }
}
