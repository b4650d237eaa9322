package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the delete-budget RPC call; none are set. */
val deleteBudgetRequest: RpcRequestBuilder.() -> Unit = {}
