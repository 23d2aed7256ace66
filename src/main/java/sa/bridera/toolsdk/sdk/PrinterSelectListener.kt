package sa.bridera.toolsdk.sdk

/**
 * Implemented by the SDK's caller to hear the result of a printer selection.
 */
interface PrinterSelectListener {
    fun onPrinterSelected(printerId: String, printerName: String?)
    fun onPrinterSelectionError(error: String)
    fun onPrinterSelectionCancelled()
}
