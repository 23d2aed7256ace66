/*
 * Reports an exception caught during printer selection to the optional selection listener as a
 * prefixed message.
 */
package sa.bridera.toolsdk.sdk

internal class PrinterSelectFailureNotifier(
    private val listener: PrinterSelectListener?,
    private val exception: Exception
) {
    fun report() {
        listener?.onPrinterSelectionError("Printer selection failed: ${exception.message}")
    }
}
