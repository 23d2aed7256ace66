/*
 * Asks the shared EasyTool instance to select a printer for the listener. If that call throws an
 * Exception, the exception is reported through the selection failure notifier.
 */
package sa.bridera.toolsdk.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrinterSelectionTask(private val listener: PrinterSelectListener?) {
    suspend fun run() {
        try {
            EasyTool.requireInstance().selectPrinter(listener)
        } catch (e: Exception) {
            // The error callback runs on the main dispatcher.
            withContext(Dispatchers.Main) {
                PrinterSelectFailureNotifier(listener, e).report()
            }
        }
    }
}
