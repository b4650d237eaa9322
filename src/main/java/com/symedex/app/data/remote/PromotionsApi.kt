/*
 * Calls the rewards backend with the current Supabase access token. Each public method encodes a
 * small JSON body, passes it through the private request helper and decodes the reply with one
 * shared Json instance. request runs on the IO dispatcher and returns the status code with the
 * body text. Of the public methods, signUpload, claimReferral and confirmUpload check that code
 * themselves. A signed-in session must exist before any call.
 */
package com.symedex.app.data.remote

import com.symedex.app.ui.prefs.UserPrefs
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Client for the rewards backend. Calls the wallet server's promotion,
 * referral and upload routes with the Supabase-session bearer token.
 *
 * Uses HttpURLConnection.
 *
 * Error contract:
 *  - 5xx (except 503) → "Server error (code)".
 *  - 401 → session-expired message.
 *  - other non-2xx → the body's `{ error, code }` where the caller reads it.
 */
object PromotionsApi {
    /**
     * Unknown reply fields are skipped. With explicitNulls off, null properties are left out when
     * encoding, and missing nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun status(): PromoStatusResponse =
        json.decodeFromString(PromoStatusResponse.serializer(), request("GET", "/api/promotions/status", null).second)

    suspend fun submit(facebookUrl: String): PromoSubmitResponse {
        val body = json.encodeToString(PromoSubmitBody.serializer(), PromoSubmitBody(facebookUrl))
        return json.decodeFromString(PromoSubmitResponse.serializer(), request("POST", "/api/promotions/submit", body).second)
    }

    suspend fun revalidate(): PromoRevalidateResponse =
        json.decodeFromString(PromoRevalidateResponse.serializer(), request("POST", "/api/promotions/revalidate", "{}").second)

    /** A null or blank code is sent as null; otherwise it is trimmed and upper-cased. */
    suspend fun claimReferral(code: String?) {
        val clean = code?.trim()?.uppercase()?.ifBlank { null }
        // With explicitNulls off, a null code is likely omitted from the body rather than written
        // as a JSON null.
        val (status, payload) = request("POST", "/api/referrals/claim",
            json.encodeToString(ClaimReferralBody.serializer(), ClaimReferralBody(clean)))
        if (status !in 200..299) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), payload) }.getOrNull()
            throw ApiRefusedException(err?.error ?: "Referral refused ($status)", err?.code)
        }
    }

    /** Ask the server to mint a signed upload URL. */
    suspend fun signUpload(bucket: String, size: Long, contentType: String): SignedUpload {
        val body = json.encodeToString(SignUploadBody.serializer(), SignUploadBody(bucket, size, contentType))
        // Codes that reach this check are those request did not already throw on: non-2xx codes
        // other than 401 and other than 5xx, plus 503.
        val (code, payload) = request("POST", "/api/uploads/sign", body)
        if (code !in 200..299) {
            // An unreadable error body yields null, so the message falls back to the code, e.g.
            // "Upload refused (403)" with a null error code.
            val err = runCatching { json.decodeFromString(ApiError.serializer(), payload) }.getOrNull()
            throw ApiRefusedException(err?.error ?: "Upload refused ($code)", err?.code)
        }
        return json.decodeFromString(SignedUpload.serializer(), payload)
    }

    /** Confirm the freshly-uploaded object with the server. */
    suspend fun confirmUpload(bucket: String, path: String) {
        val body = json.encodeToString(ConfirmUploadBody.serializer(), ConfirmUploadBody(bucket, path))
        // The reply is discarded; a refusal throws like signUpload's.
        val (code, payload) = request("POST", "/api/uploads/confirm", body)
        if (code !in 200..299) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), payload) }.getOrNull()
            throw ApiRefusedException(err?.error ?: "Upload not confirmed ($code)", err?.code)
        }
    }

    /**
     * Authenticated request; returns (statusCode, body). Throws on transport
     * failure, 5xx (except 503) or 401.
     */
    private suspend fun request(method: String, path: String, body: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val token = SupabaseModule.client.auth.currentAccessTokenOrNull()
                ?: throw IllegalStateException("Not signed in")
            // Every path starts with "/", and trimming the base's trailing slash avoids "//".
            val url = URL(com.symedex.app.BuildConfig.REWARDS_BASE_URL.trimEnd('/') + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Timeouts are in milliseconds: 15 s to connect and 30 s per read.
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", UserPrefs.lang)
                // Output is enabled only when there is a body, so GET calls pass null.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                if (body != null) {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // errorStream can be null, which the null-safe read turns into an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code >= 500 && code != 503) {
                    // Backend error (503 is passed through to the caller).
                    throw IllegalStateException("Server error ($code)")
                }
                if (code == 401) {
                    // Expired or invalid session token.
                    throw IllegalStateException("Your session expired — please sign in again")
                }
                // A blank body becomes "{}" so decoders get a JSON object; an empty 204 returns
                // (204, "{}").
                code to text.ifBlank { "{}" }
            } finally {
                // Runs on every path, including the thrown errors above.
                conn.disconnect()
            }
        }
}
