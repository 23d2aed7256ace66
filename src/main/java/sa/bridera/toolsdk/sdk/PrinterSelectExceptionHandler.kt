/*
 * Serves as a coroutine exception handler for printer selection. An uncaught failure goes through
 * a new coroutine in EasyTool.scope on the main dispatcher to the selection error notifier.
 */
package sa.bridera.toolsdk.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The CoroutineExceptionHandler key lets an instance be placed in a coroutine context as that
 * context's handler.
 */
internal class PrinterSelectExceptionHandler(private val listener: PrinterSelectListener?) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The report runs as a separate coroutine, so handleException returns before the listener
        // is called.
        EasyTool.scope.launch(Dispatchers.Main) {
            PrinterSelectErrorNotifier(listener, exception).report()
        }
    }
}
