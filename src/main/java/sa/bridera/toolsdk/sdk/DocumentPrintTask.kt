/*
 * Sends one document print to the shared EasyTool instance. If that call throws an Exception, the
 * exception is reported to the listener through a failure notifier.
 */
package sa.bridera.toolsdk.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DocumentPrintTask(
    private val text: String,
    private val printerName: String,
    private val listener: PrintListener?
) {
    suspend fun run() {
        try {
            EasyTool.requireInstance().printDocument(text, printerName, listener)
        } catch (e: Exception) {
            // The listener's error callback runs on the main dispatcher, whatever dispatcher the
            // print ran on.
            withContext(Dispatchers.Main) {
                DocumentPrintFailureNotifier(listener, e).report()
            }
        }
    }
}
