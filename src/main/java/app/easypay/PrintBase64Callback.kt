/*
 * Runs after an installation check. When the app is installed, it registers the optional listener
 * under a fresh random request id, rejects an empty payload, and passes the payload with the
 * CharCodeStrings.getPrintBytesCodes() code set to PrintSdk.print. When the app is missing, it
 * only reports an error.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.codesToString
import app.easypay.PrintSdk.print
import app.easypay.PrintSdk.printListeners
import app.easypay.PrintSdk.traceCodes
import java.util.UUID
import sa.bridera.toolsdk.sdk.PrintListener

/**
 * Callback for printing a base64 string after install check
 */
internal class PrintBase64Callback(
    private val appContext: Context,
    private val bytes: String,
    private val printerId: String,
    private val listener: PrintListener?
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        if (isInstalled) {
            // The listener goes into printListeners before validation, so each failure path below
            // must remove that entry again before calling onPrintError.
            val requestId = UUID.randomUUID().toString()
            listener?.let {
                printListeners[requestId] = it
            }
            
            // Validate bytes
            if (bytes.isEmpty()) {
                codesToString(traceCodes)
                printListeners.remove(requestId)
                listener?.onPrintError("Cannot print empty base64 string")
                return
            }
            
            // Any exception thrown from print becomes an onPrintError callback after the
            // registration is dropped.
            try {
                print(appContext, requestId, CharCodeStrings.getPrintBytesCodes(), printerId, bytes, listener)
            } catch (e: Exception) {
                codesToString(traceCodes)
                printListeners.remove(requestId)
                listener?.onPrintError("Failed to process bytes: ${e.message}")
            }
        } else {
            listener?.onPrintError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
