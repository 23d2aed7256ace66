/*
 * Passes a cash drawer failure to the optional print listener as one prefixed message.
 */
package sa.bridera.toolsdk.sdk

internal class CashDrawerErrorNotifier(
    private val listener: PrintListener?,
    private val error: Throwable
) {
    fun report() {
        // If the error has no message, the template inserts the text null.
        listener?.onPrintError("Cash drawer operation failed: ${error.message}")
    }
}
