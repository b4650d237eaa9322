package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the add-savings-entry RPC call; none are set. */
val addSavingsEntryRequest: RpcRequestBuilder.() -> Unit = {}
