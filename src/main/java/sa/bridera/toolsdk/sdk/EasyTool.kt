/*
 * Wraps one EasyPaySdk in a process-wide instance and offers companion calls that run as
 * coroutines on a shared scope bound to the main thread. initialize must come first: it builds the
 * instance that requireInstance hands to later calls, and starts the SDK's own initialize. Each
 * companion call launches a task with its own CoroutineExceptionHandler, so an error thrown
 * inside, such as the not-initialized one, reaches the caller's listener as an error callback. It
 * does not come back as an exception. Because the scope uses a SupervisorJob, one failed task does
 * not cancel the tasks launched after it.
 */
package sa.bridera.toolsdk.sdk

import android.content.Context
import app.easypay.EasyPaySdk
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Entry point that holds one EasyPaySdk. The companion starts each task in scope, on Main,
 * since a call may show the install sheet.
 */
class EasyTool private constructor(private val sdk: EasyPaySdk) {

    /**
     * The instance methods hand straight to the SDK, and the value named printerName is passed
     * where the SDK takes a printer id.
     */
    fun selectPrinter(listener: PrinterSelectListener?) {
        sdk.selectPrinter(listener)
    }

    /**
     * Document, receipt and report all send the same printText request; they differ only in which
     * task and handler the companion uses.
     */
    fun printDocument(text: String, printerName: String, listener: PrintListener?) {
        sdk.printText(printerName, text, listener)
    }

    fun printReceipt(text: String, printerName: String, listener: PrintListener?) {
        sdk.printText(printerName, text, listener)
    }

    fun printReport(text: String, printerName: String, listener: PrintListener?) {
        sdk.printText(printerName, text, listener)
    }

    fun openCashDrawer(printerName: String, listener: PrintListener?) {
        sdk.openCashDrawer(printerName, listener)
    }

    companion object {
        /**
         * The scope is never cancelled, so it lives as long as the process; Main means each task
         * waits until the main looper runs.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /**
         * Each initialize replaces it, so the last call wins; nothing clears it when an initialize
         * fails.
         */
        private var instance: EasyTool? = null

        fun initialize(context: Context, subscriptionNumber: String, listener: InitializeListener) {
            val tool = EasyTool(EasyPaySdk(context, subscriptionNumber))
            // The instance is stored before the SDK's initialize starts, so calls made before the
            // tool answers already find it.
            instance = tool
            tool.sdk.initialize(listener)
        }

        fun requireInstance(): EasyTool =
            instance ?: throw IllegalStateException("EasyTool is not initialized. Call EasyTool.initialize first.")

        fun selectPrinter(listener: PrinterSelectListener?) {
            scope.launch(PrinterSelectExceptionHandler(listener)) { PrinterSelectionTask(listener).run() }
        }

        fun printDocument(text: String, printerName: String, listener: PrintListener?) {
            scope.launch(PrintLaunchExceptionHandler(listener)) { DocumentPrintTask(text, printerName, listener).run() }
        }

        fun printReceipt(text: String, printerName: String, listener: PrintListener?) {
            scope.launch(PrintTaskExceptionHandler(listener)) { ReceiptPrintTask(text, printerName, listener).run() }
        }

        fun printReport(text: String, printerName: String, listener: PrintListener?) {
            scope.launch(ReportPrintExceptionHandler(listener)) { ReportPrintTask(text, printerName, listener).run() }
        }

        fun openCashDrawer(printerName: String, listener: PrintListener?) {
            // The failure is reported from a fresh coroutine on Main, so the listener hears it on
            // a later pass of the main looper, never inside the call itself.
            val handler = CoroutineExceptionHandler { _, error ->
                scope.launch(Dispatchers.Main) { CashDrawerErrorNotifier(listener, error).report() }
            }
            // requireInstance throws inside the coroutine rather than in the caller, so an
            // uninitialized tool ends up in the handler above.
            scope.launch(handler) { requireInstance().openCashDrawer(printerName, listener) }
        }
    }
}
