/*
 * Builds OkHttp requests against one base address, stamps each with the User-Agent and the current
 * cookie header, and runs it asynchronously through send. Every reply, failure or cache hit
 * reaches its Consumer through onMain. Successful GET replies are stored under URL plus cookie
 * header, so a later get with cache true needs no network call. The cookie map and cache are
 * concurrent because OkHttp callbacks write the cache from its own threads.
 */
package com.taltelor.app.service

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The app's client for its own server. Every call is asynchronous: the request runs on an OkHttp
 * thread, and the callback gets its [Result] on the main looper. Cookies given to [addCookie] stay
 * with the client for the requests that follow.
 */
object HttpClient {

    /**
     * success is a 2xx status; data is the body, also on failure, or null when it is empty;
     * responseStatus is the HTTP code, or -1 when no reply came.
     */
    class Result(val success: Boolean, val data: ByteArray?, val responseStatus: Int)

    /** The server's base address: the system property taltelor.server, else the app's own host. */
    var server: String = System.getProperty("taltelor.server") ?: "https://www.taltelor.com"

    val userAgent: String
        get() = "Taltelor/1.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    private val client = OkHttpClient()
    private val cookies = ConcurrentHashMap<String, String>()
    private val cache = ConcurrentHashMap<String, Result>()
    private val json = MediaType.parse("application/json; charset=utf-8")

    /** A null value drops the cookie. */
    fun addCookie(name: String, value: String?): HttpClient {
        if (value == null) cookies.remove(name) else cookies[name] = value
        return this
    }

    fun get(path: String, params: Map<String, Any?>?, onSuccess: Consumer<Result>) =
        get(path, params, onSuccess, false)

    /**
     * With cache true, a successful reply to the same URL and cookies is answered again from
     * memory; with false the server is always asked.
     */
    fun get(path: String, params: Map<String, Any?>?, onSuccess: Consumer<Result>, cache: Boolean) {
        // HttpUrl.get throws IllegalArgumentException for a string that is not an http or https
        // URL. domain joins base and path with exactly one slash, so a base ending in a slash plus
        // the path "/a" still gives a single slash before a.
        val builder = HttpUrl.get(domain(path)).newBuilder()
        params?.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v.toString()) }
        val request = request(builder.build().toString()).get().build()
        // Each login gets its own entry. With no cookies, header returns null and the key is the
        // URL followed by |null.
        val key = "${request.url()}|${request.header("Cookie")}"
        val cached = this.cache[key]
        // The cached result is used only when asked for; a get without cache still refreshes the
        // entry below.
        if (cache && cached != null) {
            // Posted rather than called directly, so a hit also answers later on the main thread,
            // just as a miss does.
            onMain(onSuccess, cached)
            return
        }
        send(request, Consumer {
            // Only successful replies are cached, so a failure is retried on the next call.
            if (it.success) this.cache[key] = it
            onSuccess.accept(it)
        })
    }

    fun post(path: String, data: Map<String, Any?>, callback: Consumer<Result>) =
        send(request(domain(path)).post(RequestBody.create(json, Gson().toJson(data))).build(), callback)

    fun delete(path: String, callback: Consumer<Result>) =
        send(request(domain(path)).delete().build(), callback)

    /** Sends the bytes as the multipart part "file". */
    fun upload(path: String, bytes: ByteArray, callback: Consumer<Result>) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "file", RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
            .build()
        send(request(domain(path)).post(body).build(), callback)
    }

    /** The APK of that version, or of the newest with "latest". */
    fun download(version: String, callback: Consumer<Result>) =
        send(request(domain("/app/download/$version")).get().build(), callback)

    /** The URL of a stored file, such as a header, a template or a saved design. */
    fun resource(path: String): String =
        if (path.startsWith("http")) path else domain("/resource/${path.trimStart('/')}")

    /** The URL of a catalogue image, or null without a path. */
    fun image(path: String?): String? =
        if (path.isNullOrBlank()) null else if (path.startsWith("http")) path else domain("/images/${path.trimStart('/')}")

    /** The site URL of a path, which may carry a query. */
    fun domain(path: String): String = server.trimEnd('/') + "/" + path.trimStart('/')

    private fun request(url: String): Request.Builder {
        val builder = Request.Builder().url(url).header("User-Agent", userAgent)
        if (cookies.isNotEmpty()) {
            // For cookies a=1 and b=2 the header reads a=1; b=2, in the map's iteration order.
            builder.header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
        }
        return builder
    }

    private fun send(request: Request, callback: Consumer<Result>) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain(callback, Result(false, null, -1))
            }

            override fun onResponse(call: Call, response: Response) {
                // bytes() reads the whole body into memory, and an empty body becomes null data.
                val data = response.body()?.bytes()?.takeIf { it.isNotEmpty() }
                response.close()
                // isSuccessful covers codes 200 to 299, so a 404 arrives with success false but
                // still carries its body.
                onMain(callback, Result(response.isSuccessful, data, response.code()))
            }
        })
    }

    private fun onMain(callback: Consumer<Result>, result: Result) {
        // A new Handler on the main looper is made per call, so callbacks run on the main thread
        // and may touch views.
        Handler(Looper.getMainLooper()).post { callback.accept(result) }
    }
}
