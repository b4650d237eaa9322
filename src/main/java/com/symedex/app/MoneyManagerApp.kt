package com.symedex.app

import android.app.Application
import com.symedex.app.data.remote.SupabaseModule
import com.symedex.app.ui.prefs.UserPrefs

/**
 * Runs before any activity, so MainActivity finds the client built and prefs loaded.
 */
open class MoneyManagerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Touching the singleton builds the Supabase client up front.
        SupabaseModule.client
        // Initialise user preferences before any screen reads them.
        UserPrefs.init(this)
    }
}
