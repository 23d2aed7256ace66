/*
 * Reports a Throwable from printer selection to the optional selection listener as a prefixed
 * message.
 */
package sa.bridera.toolsdk.sdk

internal class PrinterSelectErrorNotifier(
    private val listener: PrinterSelectListener?,
    private val error: Throwable
) {
    fun report() {
        listener?.onPrinterSelectionError("Printer selection failed: ${error.message}")
    }
}
