/*
 * Posts one hosted MFA completion (the challenge plus either a code or a device request id) as
 * JSON to the origin's login MFA endpoint and reports the outcome through deliver. Each complete
 * call derives a client from the shared one and adds a network interceptor that lets the request
 * through once, and only while admit() holds. Transport failures, redirects, oversized bodies,
 * read errors and retirement all become Uncertain. The returned handle cancels the call and
 * discards the body, and close tears down the shared dispatcher and pool.
 */
package ch.forwardslash.android.auth

import java.io.IOException
import java.net.ProtocolException
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

// Sends a hosted MFA completion through an isolated client; each exchange may
// reach the host at most once and only while it is still admitted.
class HostedMfaHttpClient(
    private val origin: String,
    private val clientApp: String,
    private val userAgent: String,
    private val deliver: (() -> Unit) -> Unit,
    private val createCall: (OkHttpClient, Request) -> Call = { configured, request ->
        configured.newCall(request)
    },
) : HostedMfaTransport {
    private val client = isolatedHostedMfaClient()

    init {
        // Construction fails with IllegalArgumentException unless origin is one of HOSTED_ORIGINS.
        require(origin in HOSTED_ORIGINS)
    }

    override fun complete(
        challenge: String,
        code: String?,
        deviceId: String?,
        admit: () -> Boolean,
        result: (HostedMfaReply) -> Unit,
    ): HostedMfaCancel {
        require(challenge.isNotEmpty() && challenge.length <= 2_048)
        // Exactly one factor.
        require((code == null) != (deviceId == null))
        // The length is checked after trimming, so " 123456 " passes as six characters, and the
        // same trimmed value is sent below.
        code?.trim()?.let { require(it.length in 1..64) }
        deviceId?.let { require(it.length in 1..256) }
        val bytes = JSONObject().put("challenge", challenge).apply {
            // A device factor sends method "device" with deviceRequestId; otherwise the body is,
            // for example, {"challenge":"c","code":"123456"}.
            if (deviceId != null) put("method", "device").put("deviceRequestId", deviceId)
            else put("code", code!!.trim())
        }.toString().toByteArray(Charsets.UTF_8)
        val body = HostedMfaBody(bytes, admit)
        // One-shot latch: the network interceptor lets the request reach the
        // host only once, and only while the exchange is still admitted.
        val hostSentBytes = AtomicBoolean()
        // The derived client shares the base client's dispatcher and pool, but the interceptor
        // applies only to this exchange.
        val exchangeClient = client.newBuilder().addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // The first pass flips the latch. A retry, a follow-up, or any pass after admit
                // turns false throws, and OkHttp reports that through onFailure as Uncertain.
                if (!admit() || !hostSentBytes.compareAndSet(false, true)) {
                    throw ProtocolException("MFA exchange is retired or already used")
                }
                return chain.proceed(chain.request())
            }
        }).build()
        val target = "$origin/api/auth/login/mfa"
        val request = Request.Builder()
            .url(target)
            .header("Accept", "application/json")
            // Keep the response out of any cache.
            .header("Cache-Control", "no-store")
            .header("Origin", origin)
            .header("X-Client-App", clientApp)
            .header("User-Agent", userAgent)
            .post(body)
            .build()
        // Already retired: no call is made and the outcome is reported as uncertain.
        if (!admit()) {
            // The body is discarded here because it is never sent.
            body.discard()
            deliver { result(HostedMfaReply.Uncertain) }
            return HostedMfaCancel { }
        }
        // createCall defaults to newCall on the configured client.
        val call = createCall(exchangeClient, request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                body.discard()
                deliver { result(HostedMfaReply.Uncertain) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The use block closes the response on every path, including the early Uncertain
                // ones.
                val reply = response.use {
                    // Any exception while reading or parsing maps to Uncertain.
                    runCatching {
                        // Exact target URL and no redirect chain: 307/308 keep the
                        // request body and must never be followed.
                        if (response.request.url.toString() != target || response.priorResponse != null) {
                            HostedMfaReply.Uncertain
                        } else {
                            val source = response.body!!.source()
                            // This buffers up to one byte past the 65,536-byte limit. For a
                            // 70,000-byte body the buffer exceeds 65,536, so the reply is
                            // Uncertain without the body being parsed.
                            source.request(65_537)
                            if (source.buffer.size > 64L * 1024) {
                                HostedMfaReply.Uncertain
                            } else hostedMfaReply(
                                origin,
                                response.code,
                                String(source.readByteArray(), Charsets.UTF_8),
                                response.headers("Set-Cookie"),
                                response.header("Retry-After"),
                                deviceId != null,
                            )
                        }
                    }.getOrDefault(HostedMfaReply.Uncertain)
                }
                body.discard()
                deliver {
                    // Admission is checked again at delivery because the exchange can be retired
                    // after the response arrives.
                    if (!admit()) {
                        // A late result after retirement is never adopted; any
                        // approval receipt it carries is discarded.
                        (reply as? HostedMfaReply.Approved)?.receipt?.discard()
                        result(HostedMfaReply.Uncertain)
                    } else result(reply)
                }
            }
        })
        return HostedMfaCancel {
            // Cancelling an unfinished call makes OkHttp report it through onFailure, so the
            // caller still gets Uncertain through deliver.
            call.cancel()
            body.discard()
        }
    }

    fun close() {
        // This cancels every call on the dispatcher shared with all derived exchange clients, then
        // evicts pooled connections and stops the executor.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}

// Its own dispatcher and pool, no cookies, no cache, no redirects and no retries.
private fun isolatedHostedMfaClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
    .cookieJar(okhttp3.CookieJar.NO_COOKIES).cache(null)
    .connectTimeout(12, java.util.concurrent.TimeUnit.SECONDS).readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
    .build()
