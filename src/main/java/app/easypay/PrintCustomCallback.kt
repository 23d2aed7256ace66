/*
 * After an installation check, it either registers the optional listener under a new random
 * request id and passes base64Image with the CharCodeStrings.getPrintImageCodes() code set to
 * PrintSdk.print, or tells the listener the app is missing.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.print
import app.easypay.PrintSdk.printListeners
import java.util.UUID
import sa.bridera.toolsdk.sdk.PrintListener

/**
 * Callback for printing an image after install check
 */
internal class PrintCustomCallback(
    private val appContext: Context,
    private val printerId: String,
    private val base64Image: String,
    private val listener: PrintListener?
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        if (isInstalled) {
            // A null listener is not stored, but print still gets the same request id.
            val requestId = UUID.randomUUID().toString()
            listener?.let {
                printListeners[requestId] = it
            }
            print(appContext, requestId, CharCodeStrings.getPrintImageCodes(), printerId, base64Image, listener)
        } else {
            listener?.onPrintError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
