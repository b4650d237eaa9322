package com.symedex.app.ui.prefs

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Global user-level preferences: theme + UI language.
 *
 * Stored in SharedPreferences for instant reads at launch, AND mirrored into
 * `auth.user_metadata` so the settings follow the account across devices. Reads
 * are Compose-observable so a change re-themes / re-labels the live UI.
 */
object UserPrefs {
    private const val PREFS = "user_prefs"
    val THEMES = listOf("system", "light", "dark")
    val LANGS = listOf("en", "bn")

    var theme by mutableStateOf("system"); private set
    var lang by mutableStateOf("en"); private set

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value outside THEMES or LANGS falls back to the default.
        theme = p.getString("theme", null)?.takeIf { it in THEMES } ?: "system"
        lang = p.getString("lang", null)?.takeIf { it in LANGS } ?: "en"
    }

    private fun persist(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("theme", theme).putString("lang", lang).apply()
    }

    /** Set + persist locally, and mirror to auth metadata when signed in. */
    suspend fun setTheme(context: Context, value: String): Boolean {
        // An unknown value changes nothing and returns true, so false only ever means the account
        // push failed.
        if (value !in THEMES) return true
        // The local save happens before the network call, so the choice survives a failed or slow
        // push.
        theme = value; persist(context)
        return pushToAccount("theme", value)
    }

    suspend fun setLang(context: Context, value: String): Boolean {
        if (value !in LANGS) return true
        lang = value; persist(context)
        return pushToAccount("lang", value)
    }

    private suspend fun pushToAccount(key: String, value: String): Boolean {
        val auth = SupabaseModule.client.auth
        // Signed out counts as success: the local copy is the only one to update.
        if (auth.currentSessionOrNull() == null) return true
        // Any exception from updateUser becomes false; the local value stays applied.
        return runCatching {
            auth.updateUser { data = buildJsonObject { put(key, value) } }
        }.isSuccess
    }

    /** If signed in and the account carries prefs, adopt them. */
    suspend fun pullFromAccount(context: Context) {
        // Any failure or a missing session leaves the current values untouched.
        val user = runCatching { SupabaseModule.client.auth.retrieveUserForCurrentSession(updateSession = true) }
            .getOrNull() ?: return
        val meta = user.userMetadata ?: return
        // A missing key, a non-string value or one outside the allowed list keeps the current
        // value.
        meta["theme"]?.jsonPrimitive?.contentOrNull?.takeIf { it in THEMES }?.let { theme = it }
        meta["lang"]?.jsonPrimitive?.contentOrNull?.takeIf { it in LANGS }?.let { lang = it }
        persist(context)
        // A tour finished on another device counts as done here too (the flag TourController reads).
        if (meta.containsKey("tour_android_done_at")) {
            context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit()
                .putBoolean("tour_android_done_at", true).apply()
        }
    }
}
