package app.easypay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.easypay.PrintSdk.codesToString
import app.easypay.PrintSdk.contextRef
import app.easypay.PrintSdk.delayedPrints
import app.easypay.PrintSdk.initListeners
import app.easypay.PrintSdk.lastResponseTimes
import app.easypay.PrintSdk.pendingPrintRequests
import app.easypay.PrintSdk.printListeners
import app.easypay.PrintSdk.printStatuses
import app.easypay.PrintSdk.printerSelectListeners
import app.easypay.PrintSdk.signOutListeners
import app.easypay.PrintSdk.traceCodes

/**
 * Receives response broadcasts and routes them to the listener registered
 * for the request id.
 */
internal class ResponseReceiver(private val dispatcher: PrintSdk) : BroadcastReceiver() {
    /**
     * Main entry point - Routes incoming broadcast to appropriate listeners
     *
     * FLOW:
     * 1. Parse broadcast intent for identifier, status, data
     * 2. Check for duplicates
     * 3. Route to appropriate listener based on request type
     * 4. Clean up all state and timers
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != CharCodeStrings.getBasePackageWithClassSuffix()) {
            codesToString(traceCodes)
            return
        }

        // STEP 1: Parse broadcast data
        val requestId = intent.getStringExtra(CharCodeStrings.getRequestIds())
        val status = intent.getStringExtra(CharCodeStrings.getStatusNames())
        codesToString(traceCodes)

        if (requestId.isNullOrEmpty() || status == null) {
            codesToString(traceCodes)
            return
        }
        codesToString(traceCodes)

        // STEP 2: Drop duplicate broadcasts (progress updates are not checked)
        if (status.isNotEmpty() && status != CharCodeStrings.getProgressStatusCodes()) {
            val now = System.currentTimeMillis()
            val lastReceivedAt = lastResponseTimes[requestId]
            // Check if we have received a broadcast for this id less than 1 second ago
            if (lastReceivedAt != null && now - lastReceivedAt < 1000) {
                codesToString(traceCodes)
                return
            }

            lastResponseTimes[requestId] = now
            lastResponseTimes.entries.removeIf { (_, v) ->
                // Clean up entries older than 30 seconds
                now - v > 30000
            }
        }

        // STEP 3: Handle different response statuses
        when {
            status == CharCodeStrings.getOkCodes() -> {
                codesToString(traceCodes)
                // SUCCESS - Parse result data
                val rawData = intent.getStringExtra(CharCodeStrings.getResultData())

                // Clean up the pending timer for this request
                val pendingTask = delayedPrints.remove(requestId)
                pendingTask?.let {
                    Handler(Looper.getMainLooper()).removeCallbacks(it)
                    codesToString(traceCodes)
                }
                printStatuses.remove(requestId)

                // Notify with success
                val listener = signOutListeners.remove(requestId)
                if (listener != null) {
                    codesToString(traceCodes)
                    val appContext = contextRef?.get()
                    if (appContext != null) {
                        TokenManager.removeExpiredTokens()
                        codesToString(traceCodes)

                        // Clear the stored subscription
                        dispatcher.clearStoredSubscription(appContext)
                        codesToString(traceCodes)

                        // Clear SDK state
                        dispatcher.clearState()
                        codesToString(traceCodes)
                    } else {
                        codesToString(traceCodes)
                        TokenManager.removeExpiredTokens()
                        dispatcher.clearState()
                    }

                    // Notify user of success
                    listener.onSignOutSuccess()
                }
                else {
                    val listener = printListeners.remove(requestId)
                    if (listener != null) {
                        codesToString(traceCodes)
                        listener.onPrintSuccess(rawData)
                    }
                    else {
                        val listener = initListeners.remove(requestId)
                        if (listener != null) {
                            codesToString(traceCodes)

                            if(pendingPrintRequests.isNotEmpty()){
                                dispatcher.flushPendingPrints()
                            }
                            else {
                                listener.onInitializeSuccess()
                            }
                        }
                        else {
                            // PRINTER SELECTION SUCCESS
                            val listener = printerSelectListeners.remove(requestId)
                            if (listener != null) {
                                codesToString(traceCodes)
                                val printerId = intent.getStringExtra(CharCodeStrings.getPrinterIds()) ?: ""
                                val printerName = intent.getStringExtra(CharCodeStrings.getPrinterNames())
                                listener.onPrinterSelected(printerId, printerName)
                            } else {
                                codesToString(traceCodes)
                            }
                        }
                    }
                }
            }
            status == CharCodeStrings.getErrorCodes() -> {
                val error = intent.getStringExtra(CharCodeStrings.getErrorMessages()) ?: "Unknown error"
                codesToString(traceCodes)

                // Clean up everything for this request
                val pendingTask = delayedPrints.remove(requestId)
                pendingTask?.let {
                    Handler(Looper.getMainLooper()).removeCallbacks(it)
                    codesToString(traceCodes)
                }
                printStatuses.remove(requestId)

                // Notify with error
                // Check if this error is from sign-out operation
                val listener = signOutListeners.remove(requestId)
                if (listener != null) {
                    codesToString(traceCodes)
                    val appContext = contextRef?.get()
                    if (appContext != null) {
                        // Remove expired tokens
                        TokenManager.removeExpiredTokens()
                        codesToString(traceCodes)

                        // Clear the stored subscription
                        dispatcher.clearStoredSubscription(appContext)
                        codesToString(traceCodes)

                        // Clear SDK state
                        dispatcher.clearState()
                        codesToString(traceCodes)
                    } else {
                        codesToString(traceCodes)
                        TokenManager.removeExpiredTokens()
                        dispatcher.clearState()
                    }

                    // Notify user of error
                    listener.onSignOutError(error)
                }
                else {
                    val listener = printListeners.remove(requestId)
                    if (listener != null) {
                        listener.onPrintError(error)
                    }
                    else {
                        val listener = initListeners.remove(requestId)
                        if (listener != null) {
                            codesToString(traceCodes)
                            val appContext = contextRef?.get()
                            if (appContext != null) {
                                // Remove expired tokens
                                TokenManager.removeExpiredTokens()
                                codesToString(traceCodes)

                                // Clear the stored subscription
                                dispatcher.clearStoredSubscription(appContext)
                                codesToString(traceCodes)

                                // Clear SDK state
                                dispatcher.clearState()
                                codesToString(traceCodes)
                            } else {
                                codesToString(traceCodes)
                                TokenManager.removeExpiredTokens()
                                dispatcher.clearState()
                                codesToString(traceCodes)
                            }

                            // Notify user of error
                            listener.onInitializeError(error)
                        }
                        else {
                            val listener = printerSelectListeners.remove(requestId)
                            if (listener != null) {
                                listener.onPrinterSelectionError(error)
                            } else {
                                codesToString(traceCodes)
                            }
                        }
                    }
                }
            }
            status == CharCodeStrings.getProgressStatusCodes() -> {
                intent.getStringExtra(CharCodeStrings.getProgressCodes())

                codesToString(traceCodes)

                // Only process if we have pending request for this ID
                if (!printStatuses.containsKey(requestId)) {
                    codesToString(traceCodes)
                } else {
                    // Clean up - Stop the timer and remove state
                    val pendingTask = delayedPrints.remove(requestId)
                    pendingTask?.let {
                        Handler(Looper.getMainLooper()).removeCallbacks(it)
                        codesToString(traceCodes)
                    }
                    printStatuses.remove(requestId)
                }
            }
            status == CharCodeStrings.getCancelCodes() -> {
                // PRINTER SELECTION CANCELLED
                codesToString(traceCodes)

                // Clean up any pending print operation for this requestId
                val pendingTask = delayedPrints.remove(requestId)
                pendingTask?.let {
                    Handler(Looper.getMainLooper()).removeCallbacks(it)
                    codesToString(traceCodes)
                }
                printStatuses.remove(requestId)

                // Check if there's a printer select listener for this request
                val printerSelectListener = printerSelectListeners.remove(requestId)
                if (printerSelectListener != null) {
                    printerSelectListener.onPrinterSelectionCancelled()
                } else {
                    dispatcher.failPending(requestId, "Operation cancelled")
                }
            }
            else -> {
                // UNKNOWN STATUS
                // Unexpected status - treat as error and clean up
                val errorMsg = "Unknown response status: $status"
                codesToString(traceCodes)

                // Clean up all resources for this request
                dispatcher.failPending(requestId, errorMsg)
            }
        }
    }
}
