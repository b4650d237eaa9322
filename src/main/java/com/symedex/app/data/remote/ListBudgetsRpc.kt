package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the list-budgets RPC call; none are set. */
val listBudgetsRequest: RpcRequestBuilder.() -> Unit = {}
