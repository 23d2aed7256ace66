/*
 * Bridges an installation check to printer selection: installed leads to PrintSdk.selectPrinter,
 * and not installed leads to the listener's selection error.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.selectPrinter
import sa.bridera.toolsdk.sdk.PrinterSelectListener

/**
 * Callback for printer selection after install check
 */
internal class PrinterSelectCallback(
    private val appContext: Context,
    private val listener: PrinterSelectListener?
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        if (isInstalled) {
            // No request id is made here; selectPrinter receives the listener unchanged.
            selectPrinter(appContext, listener)
        } else {
            listener?.onPrinterSelectionError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
