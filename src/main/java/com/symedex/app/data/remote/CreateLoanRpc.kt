package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the create-loan RPC call; none are set. */
val createLoanRequest: RpcRequestBuilder.() -> Unit = {}
