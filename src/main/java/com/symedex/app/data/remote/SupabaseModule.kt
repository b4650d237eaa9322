package com.symedex.app.data.remote

import com.symedex.app.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

/**
 * The app's one Supabase client, built on first access. OAuth and email-link redirects come back
 * to com.symedex.app://login-callback, which MainActivity hands to handleDeeplinks.
 */
object SupabaseModule {
    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = BuildConfig.SUPABASE_URL,
        supabaseKey = BuildConfig.SUPABASE_ANON_KEY,
    ) {
        install(Auth) {
            scheme = "com.symedex.app"
            host = "login-callback"
        }
        install(Postgrest)
        install(Storage)
        install(Realtime)
    }
}
