package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the skip-recurring-expense RPC call; none are set. */
val skipRecurringExpenseRequest: RpcRequestBuilder.() -> Unit = {}
