/*
 * Cancels the wrapped OkHttp call whenever invoked, whatever cause is passed.
 */
package nl.lorreria.kijkdoos.data

import okhttp3.Call

internal class CallCancelHandler(private val call: Call) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
