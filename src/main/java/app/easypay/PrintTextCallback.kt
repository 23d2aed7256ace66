/*
 * After an installation check, it either registers the optional listener under a new random
 * request id and calls PrintSdk.print with the CharCodeStrings.getOpenDrawerCodes() code set, or
 * reports the missing app to the listener.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.print
import app.easypay.PrintSdk.printListeners
import java.util.UUID
import sa.bridera.toolsdk.sdk.PrintListener

/**
 * Callback for opening the cash drawer after install check
 */
internal class PrintTextCallback(
    private val listener: PrintListener?,
    private val appContext: Context,
    private val printerId: String
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        if (isInstalled) {
            val requestId = UUID.randomUUID().toString()
            listener?.let {
                printListeners[requestId] = it
            }
            // The payload argument is null, so the request consists only of the codes, printerId
            // and the request id.
            print(appContext, requestId, CharCodeStrings.getOpenDrawerCodes(), printerId, null, listener)
        } else {
            listener?.onPrintError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
