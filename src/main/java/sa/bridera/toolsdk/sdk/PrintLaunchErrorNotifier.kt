/*
 * Reports a Throwable from a failed print launch to the optional listener.
 */
package sa.bridera.toolsdk.sdk

internal class PrintLaunchErrorNotifier(
    private val listener: PrintListener?,
    private val error: Throwable
) {
    fun report() {
        // A null listener drops the report.
        listener?.onPrintError("Print failed: ${error.message}")
    }
}
