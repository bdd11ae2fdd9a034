/*
 * Fetches image bytes over OkHttp for Fresco's pipeline, adding app headers and forbidding cache
 * storage. fetch builds and enqueues the call, registers a cancellation hook on the producer
 * context, and streams a successful body to the pipeline callback. Failures and cancellations both
 * go through handleException. fetch stamps submitTime, onResponse stamps responseTime and
 * onFetchCompletion stamps fetchCompleteTime, and getExtraMap derives its timings from all three.
 */
package com.taltelor.app.service

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.taltelor.app.TaltelorApplication
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks
import com.facebook.imagepipeline.producers.NetworkFetcher
import java.io.IOException
import java.util.concurrent.Executor
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ImageNetworkFetcher(private val client: OkHttpClient) : OkHttpNetworkFetcher(client) {

    /**
     * Taken from the client's own dispatcher, so a cancel requested on the main thread runs on
     * OkHttp's executor.
     */
    internal var cancellationExecutor: Executor? = null

    init {
        cancellationExecutor = client.dispatcher().executorService()
    }

    override fun fetch(fetchState: OkHttpNetworkFetchState?, callback: NetworkFetcher.Callback?) {
        val fetchState: OkHttpNetworkFetchState = fetchState!!

        fetchState.submitTime = SystemClock.elapsedRealtime()

        val uri = fetchState.getUri()
        val requestBuilder = Request.Builder().cacheControl(CacheControl.Builder().noStore().build())
        // Removing each header before adding it leaves exactly one User-Agent and one Referer
        // value.
        requestBuilder.removeHeader("User-Agent")
            .addHeader("User-Agent", HttpClient.userAgent)
            .removeHeader("Referer")
            .addHeader("Referer", "https://android.app.example")
            .addHeader("App-Version", TaltelorApplication.version())
            .addHeader("Taltelor-Agent", NativeUtil.encryptionJni(TaltelorApplication.taltelor()))
        val url = uri.toString()
        val request = requestBuilder.url(url).get().build()
        val call = client.newCall(request)

        fetchState.getContext().addCallbacks(object : BaseProducerContextCallbacks() {
            override fun onCancellationRequested() {
                // When cancellation is requested on the main thread, call.cancel() is handed to
                // the executor; on any other thread it runs directly.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    call.cancel()
                } else {
                    cancellationExecutor?.execute { call.cancel() }
                }
            }
        })

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handleException(call, e, callback)
            }

            override fun onResponse(call: Call, response: Response) {
                fetchState.responseTime = SystemClock.elapsedRealtime()
                val body = response.body()
                try {
                    try {
                        // An error status is a failed fetch; its body is no image.
                        if (!response.isSuccessful) throw IOException("Unexpected HTTP code " + response.code())
                        var contentLength = body!!.contentLength()
                        // A negative length means the length is unknown, so for example -1 is
                        // passed to the callback as 0.
                        if (contentLength < 0) {
                            contentLength = 0
                        }
                        // The callback reads the stream inside onResponse, and the finally block
                        // closes the body only after the callback returns.
                        callback!!.onResponse(body.byteStream(), contentLength.toInt())
                    } catch (e: Exception) {
                        // This catches the error-status IOException and any exception thrown by
                        // the callback.
                        handleException(call, e, callback)
                    }
                } finally {
                    try {
                        body!!.close()
                    } catch (e: Exception) {
                        Log.e("taltelor", "Exception when closing response body", e)
                    }

                }
            }
        })
    }

    override fun onFetchCompletion(fetchState: OkHttpNetworkFetchState?, byteSize: Int) {
        fetchState?.fetchCompleteTime = SystemClock.elapsedRealtime()
    }

    override fun getExtraMap(fetchState: OkHttpNetworkFetchState, byteSize: Int): Map<String, String> {
        val extraMap = HashMap<String, String>(4)
        // Example: with submit at 1000 ms, response at 1300 ms and completion at 1800 ms,
        // queue_time is 300, fetch_time is 500 and total_time is 800.
        extraMap.put("queue_time", (fetchState.responseTime - fetchState.submitTime).toString())
        extraMap.put("fetch_time", (fetchState.fetchCompleteTime - fetchState.responseTime).toString())
        extraMap.put("total_time", (fetchState.fetchCompleteTime - fetchState.submitTime).toString())
        extraMap.put("image_size", byteSize.toString())
        return extraMap
    }

    /**
     * Handles exceptions.
     *
     * If the call was cancelled, the exception is interpreted as successful cancellation
     * and onCancellation is called. Otherwise onFailure is called.
     */
    private fun handleException(call: Call, e: Exception, callback: NetworkFetcher.Callback?) {
        // A cancelled call also ends in an exception, so this check tells a requested cancel apart
        // from a real failure.
        if (call.isCanceled()) {
            callback?.onCancellation()
        } else {
            callback?.onFailure(e)
        }
    }
}
