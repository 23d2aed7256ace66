package app.easypay

import app.easypay.PrintSdk.codesToString
import app.easypay.PrintSdk.traceCodes

internal class FailureCallback(
    type: String,
    private val callback: (Boolean) -> Unit
) {
    fun notifyFailure(error: String) {
        codesToString(traceCodes)
        // Notify failure by passing false to the callback
        callback(false)
    }

    // Hands the installation check's result to the wrapped callback.
    fun onResult(installed: Boolean) {
        callback(installed)
    }
}
