/*
 * Holds the onboarding tour's current step as Compose state, where null means no tour is shown.
 * startIfFirstRun starts at step 0 only if neither local preferences nor the signed-in user's
 * metadata record completion. finish clears the step and records completion locally, then
 * asynchronously in the user's metadata.
 */
package com.symedex.app.ui.onboarding

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

class TourController(private val context: Context, private val scope: CoroutineScope) {
    val targets = mutableStateMapOf<String, Rect>() // target id -> bounds
    private val stepIndexState = mutableStateOf<Int?>(null)
    var stepIndex: Int?
        get() = stepIndexState.value
        private set(v) { stepIndexState.value = v }

    fun start() { stepIndex = 0 }

    fun startIfFirstRun() {
        val local = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DONE_KEY, false)
        // Only the key's presence is checked; with no signed-in user the cloud side counts as not
        // done.
        val cloud = SupabaseModule.client.auth.currentUserOrNull()?.userMetadata?.containsKey(DONE_KEY) == true
        if (!local && !cloud) start()
    }

    fun next() {
        val i = stepIndex ?: return
        // With lastIndex 2, next on index 2 finishes instead of moving to 3.
        if (i >= TOUR_STEPS.lastIndex) finish() else stepIndex = i + 1
    }
    /**
     * Ignored at step 0 and when no tour is active.
     */
    fun back() { val i = stepIndex ?: return; if (i > 0) stepIndex = i - 1 }
    fun finish() {
        stepIndex = null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(DONE_KEY, true).apply()
        scope.launch {
            // Best-effort cloud update; failures are ignored.
            runCatching {
                SupabaseModule.client.auth.updateUser {
                    data = buildJsonObject { put(DONE_KEY, Instant.now().toString()) }
                }
            }
        }
    }
}
