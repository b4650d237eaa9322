package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the approve-recurring-expense RPC call; none are set. */
val approveRecurringExpenseRequest: RpcRequestBuilder.() -> Unit = {}
