/*
 * Subscribes a realtime channel while discarding any failure, so callers get no exception from
 * subscribing.
 */
package com.symedex.app.ui

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun subscribeChannel(channel: RealtimeChannel) {
    runCatching { channel.subscribe() }
}
