package com.symedex.app

import androidx.startup.InitializationProvider
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.SupabaseInitializer
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/**
 * Host glue, not app code: Android creates the manifest's content providers before
 * Application.onCreate, Robolectric only after it (robolectric#8461). This runs androidx.startup's
 * provider (supabase-kt and lifecycle get the application context there) first, then the app's own
 * onCreate, as a device would. androidx.startup runs each initializer once per process, and
 * Robolectric keeps one process for all tests, so supabase-kt is handed this test's application
 * again (it opens sign-in pages through it).
 */
class HostApp : MoneyManagerApp() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        SupabaseInitializer().create(this)
        // A device starts each launch in a fresh process; here the shared client outlives earlier
        // tests' activities, so drop the realtime channels they left joined.
        runBlocking { SupabaseModule.client.realtime.removeAllChannels() }
        super.onCreate()
    }

    override fun onTerminate() {
        Backend.stopLast()
        super.onTerminate()
    }
}
