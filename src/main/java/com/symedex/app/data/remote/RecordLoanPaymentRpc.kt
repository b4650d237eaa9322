package com.symedex.app.data.remote

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

/** Request options for the record-loan-payment RPC call; none are set. */
val recordLoanPaymentRequest: RpcRequestBuilder.() -> Unit = {}
