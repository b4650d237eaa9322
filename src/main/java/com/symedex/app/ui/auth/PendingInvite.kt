package com.symedex.app.ui.auth

import android.content.Context
import com.symedex.app.data.remote.SupabaseModule
import io.github.jan.supabase.auth.auth

/**
 * Holds a referral invite code until the signed-in user claims it, and remembers
 * per user whether a referral has already been claimed.
 */
object PendingInvite {
    private const val PREFS = "pending_invite"

    /** Stores a valid invite code (uppercase) — or clears it when none is provided. */
    fun save(context: Context, code: String?) {
        // Anything that isn't exactly eight letters or digits after trimming becomes null, and
        // putString with null removes the stored code; " ab12cd34 " is kept as "AB12CD34".
        val clean = code?.trim()?.uppercase()?.takeIf { it.matches(Regex("[A-Z0-9]{8}")) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("code", clean).apply()
    }

    fun code(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", null)

    private fun claimedKey(): String? =
        SupabaseModule.client.auth.currentUserOrNull()?.id?.let { "claimed_$it" }

    /** True when a user is signed in and hasn't already claimed a referral. */
    fun shouldClaim(context: Context): Boolean {
        // Claimed flags are keyed per user id, so with no signed-in user claiming is never
        // offered.
        val key = claimedKey() ?: return false
        val alreadyClaimed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key, false)
        return !alreadyClaimed
    }

    /** Marks the current user's referral as claimed and drops the code. */
    fun markClaimed(context: Context) {
        // When signed out, nothing is marked and the pending code stays stored.
        val key = claimedKey() ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(key, true).remove("code").apply()
    }
}
