package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the update-budget RPC call; none are set. */
val updateBudgetRequest: RpcRequestBuilder.() -> Unit = {}
