/*
 * Reports an exception caught while printing a document to the optional listener as one message.
 */
package sa.bridera.toolsdk.sdk

internal class DocumentPrintFailureNotifier(
    private val listener: PrintListener?,
    private val exception: Exception
) {
    fun report() {
        // Nothing happens when the listener is null.
        listener?.onPrintError("Print failed: ${exception.message}")
    }
}
