package com.symedex.app

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Host glue, not app code: Android creates the manifest's content providers before
 * Application.onCreate, Robolectric only after it (robolectric#8461). This runs androidx.startup's
 * provider (supabase-kt and lifecycle get the application context there) first, then the app's own
 * onCreate, as a device would.
 */
class HostApp : MoneyManagerApp() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
