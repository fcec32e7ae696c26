package ads.consent

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/** An OkHttp call for [url]: a GET when [body] is null, else a POST of it. */
fun buildClient(url: String, body: RequestBody?): Call =
    OkHttpClient().newCall(Request.Builder().url(url).method(if (body == null) "GET" else "POST", body).build())

/** Runs the call and hands its response to [block]; a failure to connect throws. */
fun Call.execute(block: (Response) -> Unit) = execute().use(block)
