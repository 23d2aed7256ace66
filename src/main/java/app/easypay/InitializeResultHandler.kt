package app.easypay

import app.easypay.PrintSdk.codesToString
import app.easypay.PrintSdk.flushPendingPrints
import app.easypay.PrintSdk.pendingPrintRequests
import app.easypay.PrintSdk.printListeners
import app.easypay.PrintSdk.traceCodes
import sa.bridera.toolsdk.sdk.InitializeListener

internal class InitializeResultHandler : InitializeListener {
    override fun onInitializeSuccess() {
        codesToString(traceCodes)
        // STEP 1: Flush all queued print requests
        flushPendingPrints()
    }
    
    override fun onInitializeError(error: String) {
        codesToString(traceCodes)
        
        // STEP 1: Notify all waiting print requests of the failure
        for (request in pendingPrintRequests) {
            val listener = printListeners.remove(request.requestId)
            listener?.onPrintError("Initialization failed: $error")
        }
        
        // STEP 2: Clear the queue
        // These requests can't be processed
        pendingPrintRequests.clear()
    }
}
