/*
 * Turns an asynchronous OkHttp call into a result for a suspended coroutine that waits for the
 * whole response body as a String. OkHttp calls either onFailure or onResponse, and each resumes
 * the continuation with the text or with an exception mapped through client.friendly.
 */
package nl.lorreria.kijkdoos.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Meldt de volledige response-body zodra de call klaar is (alles ophalen). */
class AwaitBodyCallback(
    private val cont: CancellableContinuation<String>,
    private val client: XtreamClient,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips resuming once the coroutine has already been cancelled or
        // resumed.
        if (cont.isActive) cont.resumeWithException(client.friendly(e))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            try {
                if (!resp.isSuccessful) throw XtreamException("Server antwoordde met HTTP ${resp.code}")
                // A missing body resumes with an empty string instead of failing.
                val text = resp.body?.string() ?: ""
                if (cont.isActive) cont.resume(text)
            } catch (e: Exception) {
                if (cont.isActive) cont.resumeWithException(client.friendly(e))
            }
        }
    }
}
