/*
 * Connects a host app to a separate tool app through intents. initialize, selectPrinter and
 * signOut start activities in that app, and print sends it a broadcast; each request carries a
 * token bundle tagged with a random or caller-given id. Listeners wait in per-operation maps keyed
 * by that id, and failPending removes and notifies them on failure. The subscription number is
 * kept in memory and in shared preferences, and print and selectPrinter refuse to run until
 * initialize has saved it. A print still unanswered after two seconds is queued and triggers a
 * re-initialization; flushPendingPrints resends the queue when it is called.
 */
package app.easypay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import sa.bridera.toolsdk.sdk.InitializeListener
import sa.bridera.toolsdk.sdk.PrintListener
import sa.bridera.toolsdk.sdk.PrinterSelectListener
import sa.bridera.toolsdk.sdk.SignOutListener

object PrintSdk {
    /**
     * Unregisters any earlier receiver before registering a new one, so repeated calls from print,
     * initialize, selectPrinter and signOut leave a single registration. An unregister that
     * throws, for example because the receiver is already gone, is swallowed. It uses the
     * application context so the registration is not tied to one activity.
     */
    private fun registerResultReceiver(context: Context) {
        val applicationContext = context.applicationContext
        receiver?.let {
            try {
                applicationContext.unregisterReceiver(it)
                codesToString(traceCodes)
            } catch (e: Exception) {
                codesToString(traceCodes)
            }
        }
        // A fresh ResponseReceiver is built on every call and handed this object.
        receiver = ResponseReceiver(this)
        val filter = IntentFilter(CharCodeStrings.getBasePackageWithClassSuffix())
        // The tool app is another app, so from Android 13 on the receiver says that it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            applicationContext.registerReceiver(receiver, filter)
        }
        codesToString(traceCodes)
    }

    /**
     * The listener is stored under the caller's requestId, so reusing an id that is still in
     * flight replaces the earlier listener. The status entry is written before the broadcast, so
     * the delayed check can tell whether the request is still outstanding.
     */
    fun print(context: Context, requestId: String, methodType: String, printerId: String, data: Any?, cb: PrintListener?) {
        registerResultReceiver(context)
        val savedSubscriptionNumber = loadSubscriptionNumber(context)
        // Both null and "" count as missing, so the listener is never registered and no broadcast
        // is sent.
        if (savedSubscriptionNumber.isNullOrEmpty()) {
            codesToString(traceCodes)
            cb?.onPrintError("No subscription number available. Please initialize SDK first with subscription number.")
            return
        }
        // With a null cb no listener is stored, but the status entry and the delayed task are
        // still tracked.
        cb?.let { printListeners[requestId] = it }
        printStatuses[requestId] = "Processing print request"
        codesToString(traceCodes)
        sendPrintRequest(context, requestId, methodType, printerId, data)
        // The task captures every argument, so runDelayedPrint can queue an identical request
        // after re-initializing.
        val task = Runnable { runDelayedPrint(requestId, context, methodType, printerId, data, savedSubscriptionNumber) }
        delayedPrints[requestId] = task
        // Even if this runnable fires later, runDelayedPrint returns at once when its id is no
        // longer in delayedPrints.
        Handler(Looper.getMainLooper()).postDelayed(task, 2000L)
    }

        @JvmField
        val instance = this
        internal val traceCodes = listOf<Int>(82, 101, 113, 117, 101, 115, 116, 68, 105, 115, 112, 97, 116, 99, 104, 101, 114)

        // Builds a string from a list of character codes.
        internal fun codesToString(codes: List<Int>): String = codes.map { it.toChar() }.joinToString("")
        /**
         * Used as the shared-preferences file name; prefsKeyCodes gives the key inside it, and
         * both are converted at every use.
         */
        private val prefsNameCodes = listOf<Int>(101, 97, 115, 121, 116, 111, 111, 108, 95, 115, 100, 107, 95, 112, 114, 101, 102, 115)
        private val prefsKeyCodes = listOf<Int>(115, 117, 98, 115, 99, 114, 105, 112, 116, 105, 111, 110, 95, 110, 117, 109, 98, 101, 114)
        /**
         * Weak reference to the application context, set by initialize and read by failPending to
         * clear stored data.
         */
        internal var contextRef: WeakReference<Context>? = null
        /**
         * In-memory copy that loadSubscriptionNumber prefers over shared preferences; clearState
         * resets it to null.
         */
        private var subscriptionNumber: String? = null
        internal val printListeners = ConcurrentHashMap<String, PrintListener>()
        /**
         * initialize, selectPrinter and signOut each allow only one call in flight by refusing
         * while their map is non-empty.
         */
        internal val initListeners = ConcurrentHashMap<String, InitializeListener>()
        internal val printerSelectListeners = ConcurrentHashMap<String, PrinterSelectListener>()
        internal val signOutListeners = ConcurrentHashMap<String, SignOutListener>()
        private var receiver: ResponseReceiver? = null
        internal val lastResponseTimes = ConcurrentHashMap<String, Long>()
        internal val printStatuses = ConcurrentHashMap<String, String>()
        internal val delayedPrints = ConcurrentHashMap<String, Runnable>()
        /**
         * Filled by runDelayedPrint and drained by flushPendingPrints, which copies the list
         * before clearing it.
         */
        internal val pendingPrintRequests = mutableListOf<PendingPrintOperation>()

        /**
         * Checks run in order: a pending initialization, then blank, then length. For example "
         * " is rejected as blank, and "ab" passes the blank check but fails with length 2 < 3.
         */
        fun initialize(context: Context, subNumber: String, callback: InitializeListener) {
            if (initListeners.isNotEmpty()) {
                codesToString(traceCodes)
                callback.onInitializeError("Another initialization is already in progress. Please wait for it to complete.")
                return
            }
            if (subNumber.isBlank()) {
                codesToString(traceCodes)
                callback.onInitializeError("Subscription number cannot be empty or blank")
                return
            }
            if (subNumber.length < 3) {
                codesToString(traceCodes)
                callback.onInitializeError("Invalid subscription number format")
                return
            }
            codesToString(traceCodes)
            subNumber.take(4)
            // Only the application context is held, weakly, so an activity passed in is not kept
            // alive.
            contextRef = WeakReference(context.applicationContext)
            subscriptionNumber = subNumber
            // A failed preferences write is swallowed; the number is still set in memory and
            // initialization continues.
            try {
                val sharedPrefs = context.getSharedPreferences(codesToString(prefsNameCodes), Context.MODE_PRIVATE)
                sharedPrefs.edit().putString(codesToString(prefsKeyCodes), subNumber).apply()
                codesToString(traceCodes)
            } catch (e: Exception) {
                codesToString(traceCodes)
            }

            // The receiver is registered before the activity starts, so it is in place when the
            // tool app answers.
            instance.registerResultReceiver(context)
            launchInitialize(context, subNumber, callback)
        }

        /**
         * The in-progress guard only works when a callback was stored, so calls with a null
         * callback are never blocked.
         */
        fun selectPrinter(context: Context, callback: PrinterSelectListener?) {
            if (printerSelectListeners.isNotEmpty()) {
                codesToString(traceCodes)
                callback?.onPrinterSelectionError("Another printer selection is already in progress. Please wait for it to complete.")
                return
            }
            instance.registerResultReceiver(context)
            val savedSubscriptionNumber = loadSubscriptionNumber(context)
            if (savedSubscriptionNumber.isNullOrEmpty()) {
                codesToString(traceCodes)
                callback?.onPrinterSelectionError("No subscription number available. Please initialize SDK first with subscription number.")
                return
            }
            // Random id that keys both the token bundle and the listener map entry.
            val id = UUID.randomUUID().toString()
            callback?.let { printerSelectListeners[id] = it }
            codesToString(traceCodes)
            val bundle = TokenManager.createTokenBundle(context, id, "SELECT_PRINTER")
            bundle.putString(CharCodeStrings.getSubscriptionNumbers(), savedSubscriptionNumber)
            val intent = Intent(CharCodeStrings.getSelectPrinterAction()).apply {
                setPackage(CharCodeStrings.getBasePackagePath())
                putExtra("data", bundle)
                // NEW_TASK is needed because context may be a non-activity context such as the
                // application.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                codesToString(traceCodes)
                printerSelectListeners.remove(id)
                callback?.onPrinterSelectionError("Failed to open printer selection: ${e.message}")
            }
        }

        /**
         * Shared by initialize and runDelayedPrint. If the activity cannot start, it rolls back
         * everything initialize stored: the listener, tokens, the saved subscription and all
         * in-memory state.
         */
        private fun launchInitialize(context: Context, subNumber: String, cb: InitializeListener) {
            val id = UUID.randomUUID().toString()
            initListeners[id] = cb
            codesToString(traceCodes)
            val bundle = TokenManager.createTokenBundle(context, id, "INITIALIZE")
            bundle.putString(CharCodeStrings.getSubscriptionNumbers(), subNumber)
            codesToString(traceCodes)
            val intent = Intent(CharCodeStrings.getInitializeAction()).apply {
                setPackage(CharCodeStrings.getBasePackagePath())
                putExtra("data", bundle)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                codesToString(traceCodes)
                initListeners.remove(id)
                codesToString(traceCodes)
                TokenManager.removeExpiredTokens()
                codesToString(traceCodes)
                clearStoredSubscription(context)
                codesToString(traceCodes)
                // clearState also empties printListeners and the pending-print queue, so queued
                // prints are dropped without their own callbacks.
                clearState()
                codesToString(traceCodes)
                cb.onInitializeError("Failed to initialize SDK: ${e.message}")
            }
        }

        /**
         * Needs no saved subscription. The listener is stored before the receiver is registered
         * and before the activity is launched.
         */
        fun signOut(context: Context, callback: SignOutListener?) {
            if (signOutListeners.isNotEmpty()) {
                codesToString(traceCodes)
                callback?.onSignOutError("Another sign out is already in progress. Please wait for it to complete.")
                return
            }
            val id = UUID.randomUUID().toString()
            callback?.let { signOutListeners[id] = it }
            instance.registerResultReceiver(context)
            codesToString(traceCodes)
            val bundle = TokenManager.createTokenBundle(context, id, "SIGN_OUT")
            val intent = Intent(CharCodeStrings.getSignOutAction()).apply {
                setPackage(CharCodeStrings.getBasePackagePath())
                putExtra("data", bundle)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
                codesToString(traceCodes)
            } catch (e: Exception) {
                codesToString(traceCodes)
                signOutListeners.remove(id)
                // The cleanup has its own try, so onSignOutError is still delivered if the cleanup
                // throws.
                try {
                    TokenManager.removeExpiredTokens()
                    clearStoredSubscription(context)
                    clearState()
                    codesToString(traceCodes)
                } catch (e2: Exception) {
                    codesToString(traceCodes)
                }
                callback?.onSignOutError("Failed to sign out: ${e.message}")
            }
        }

        /**
         * Checks memory first, then preferences; a read error gives null, which callers treat like
         * a missing number.
         */
        private fun loadSubscriptionNumber(context: Context): String? {
            if (subscriptionNumber != null) return subscriptionNumber
            return try {
                val sharedPrefs = context.getSharedPreferences(codesToString(prefsNameCodes), Context.MODE_PRIVATE)
                val savedNumber = sharedPrefs.getString(codesToString(prefsKeyCodes), null)
                codesToString(traceCodes)
                if (savedNumber != null) {
                    "***${savedNumber.takeLast(4)}"
                }
                // The full saved value is returned, not a shortened form.
                savedNumber
            } catch (e: Exception) {
                codesToString(traceCodes)
                null
            }
        }

        /**
         * Empties maps and the queue without calling any listener, and leaves the broadcast
         * receiver registered.
         */
        internal fun clearState() {
            codesToString(traceCodes)
            contextRef?.clear()
            contextRef = null
            subscriptionNumber = null
            printListeners.clear()
            initListeners.clear()
            printerSelectListeners.clear()
            signOutListeners.clear()
            pendingPrintRequests.clear()
            printStatuses.clear()
            delayedPrints.clear()
            lastResponseTimes.clear()
            codesToString(traceCodes)
        }

        /**
         * Removes only the subscription key; errors are swallowed because callers are already on a
         * reset path.
         */
        internal fun clearStoredSubscription(context: Context) {
            try {
                val sharedPrefs = context.getSharedPreferences(codesToString(prefsNameCodes), Context.MODE_PRIVATE)
                sharedPrefs.edit().remove(codesToString(prefsKeyCodes)).apply()
                codesToString(traceCodes)
            } catch (e: Exception) {
                codesToString(traceCodes)
            }
        }

        /**
         * Checks the maps in a fixed order: sign-out, then print, then init, then printer select.
         * A sign-out match returns early, while a print match still goes on to the init check. For
         * an id found only in initListeners, the code cancels any delayed print entry, removes its
         * status, resets state and calls onInitializeError(msg).
         */
        internal fun failPending(id: String, msg: String) {
            codesToString(traceCodes)
            val task = delayedPrints.remove(id)
            if (task != null) {
                Handler(Looper.getMainLooper()).removeCallbacks(task)
                codesToString(traceCodes)
            }
            printStatuses.remove(id)
            val signOutCb = signOutListeners.remove(id)
            if (signOutCb != null) {
                codesToString(traceCodes)
                // contextRef is null after clearState or if initialize never ran; in that case the
                // saved subscription stays in preferences and only memory is reset.
                val context = contextRef?.get()
                if (context != null) {
                    try {
                        TokenManager.removeExpiredTokens()
                        clearStoredSubscription(context)
                        clearState()
                        codesToString(traceCodes)
                    } catch (e: Exception) {
                        codesToString(traceCodes)
                    }
                } else {
                    try {
                        TokenManager.removeExpiredTokens()
                        clearState()
                        codesToString(traceCodes)
                    } catch (e: Exception) {
                        codesToString(traceCodes)
                    }
                }
                // The callback runs after the reset, so the listener already sees cleared state.
                signOutCb.onSignOutError(msg)
                return
            }
            val cb = printListeners.remove(id)
            if (cb != null) {
                cb.onPrintError(msg)
            }
            val initCb = initListeners.remove(id)
            if (initCb != null) {
                codesToString(traceCodes)
                val context = contextRef?.get()
                if (context != null) {
                    try {
                        TokenManager.removeExpiredTokens()
                        clearStoredSubscription(context)
                        clearState()
                        codesToString(traceCodes)
                    } catch (e: Exception) {
                        codesToString(traceCodes)
                    }
                } else {
                    try {
                        TokenManager.removeExpiredTokens()
                        clearState()
                        codesToString(traceCodes)
                    } catch (e: Exception) {
                        codesToString(traceCodes)
                    }
                }
                initCb.onInitializeError(msg)
                return
            }
            // Last case: a printer-selection listener gets the error if the id matches none of the
            // earlier maps.
            printerSelectListeners.remove(id)?.onPrinterSelectionError(msg)
        }

        /**
         * Activities can show an install prompt, guarded by the InstallationPrompt.pending flag.
         * Any other context just queries the package manager and reports the result.
         */
        fun checkAppInstalled(context: Context, type: String, callback: (Boolean) -> Unit) {
            codesToString(traceCodes)
            if (context is FragmentActivity) {
                val packageName = CharCodeStrings.getBasePackagePath()
                val wrappedCallback = FailureCallback(type, callback)
                try {
                    if (InstallationPrompt.pending) {
                        wrappedCallback.notifyFailure("Another installation check is already in progress. Please wait for it to complete.")
                        return
                    }
                    // The flag is cleared on each synchronous outcome below, but stays set while
                    // the install prompt is shown.
                    InstallationPrompt.pending = true
                    val isInstalled = try {
                        // Any exception, including NameNotFoundException when the package is
                        // missing or not visible to this app, counts as not installed.
                        context.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                        false
                    } catch (e: Exception) {
                        false
                    }
                    if (isInstalled) {
                        InstallationPrompt.pending = false
                        codesToString(traceCodes)
                        wrappedCallback.onResult(true)
                    } else if (context is FragmentActivity) {
                        InstallationPrompt.showInstallPrompt(context, packageName, wrappedCallback)
                    } else {
                        InstallationPrompt.pending = false
                        codesToString(traceCodes)
                        wrappedCallback.onResult(false)
                    }
                } catch (e: Exception) {
                    InstallationPrompt.pending = false
                    wrappedCallback.notifyFailure("Failed to check app installation: ${e.message}")
                }
            } else {
                val packageName = CharCodeStrings.getBasePackagePath()
                val isInstalled = try {
                    context.packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                    false
                } catch (e: Exception) {
                    false
                }
                codesToString(traceCodes)
                callback(isInstalled)
            }
        }

        /**
         * Working on a snapshot means requests added during the loop stay in the queue rather than
         * being lost by the clear.
         */
        internal fun flushPendingPrints() {
            codesToString(traceCodes)
            val pending = pendingPrintRequests.toList()
            pendingPrintRequests.clear()
            pending.forEach { op ->
                val context = op.contextRef.get()
                if (context != null) {
                    codesToString(traceCodes)
                    // The original requestId is reused, so the listener still stored in
                    // printListeners receives the answer. No new delayed check is armed, so a
                    // resent print is not retried again.
                    sendPrintRequest(context, op.requestId, op.methodType, op.printerId, op.data)
                } else {
                    codesToString(traceCodes)
                    // The weak reference was cleared because the context was collected, so the
                    // print fails with this message.
                    printListeners.remove(op.requestId)?.onPrintError("Context is no longer available")
                }
            }
        }

        /**
         * For the three print methods, data must be a String. Any other type throws
         * ClassCastException here, outside the try, and the exception reaches the caller. The
         * drawer method and any unknown method send only the token and printer id.
         */
        private fun sendPrintRequest(context: Context, id: String, method: String, printerId: String, data: Any?) {
            val bundle = TokenManager.createTokenBundle(context, id, method)
            bundle.putString("printerId", printerId)
            when (method) {
                CharCodeStrings.getPrintTextCodes() -> bundle.putString(CharCodeStrings.getTextCodes(), data as String)
                CharCodeStrings.getPrintBytesCodes() -> bundle.putString(CharCodeStrings.getBytesCodes(), data as String)
                CharCodeStrings.getPrintImageCodes() -> bundle.putString(CharCodeStrings.getImageCodes(), data as String)
                CharCodeStrings.getOpenDrawerCodes() -> {}
            }
            // setPackage limits delivery of the broadcast to the tool app's package.
            val intent = Intent(CharCodeStrings.getBasePackageWithSuffix()).apply {
                setPackage(CharCodeStrings.getBasePackagePath())
                putExtra("data", bundle)
            }
            try {
                context.applicationContext.sendBroadcast(intent)
            } catch (e: Exception) {
                codesToString(traceCodes)
                printListeners[id]?.onPrintError("Failed to send request: ${e.message}")
                printListeners.remove(id)
            }
        }

        // Runs after the print delay; a request still marked as processing is queued and the SDK is re-initialized.
        internal fun runDelayedPrint(requestId: String, context: Context, methodType: String, printerId: String, data: Any?, savedSubscriptionNumber: String) {
            // A missing entry means failPending or an earlier run already handled this request.
            if (!delayedPrints.containsKey(requestId)) {
                codesToString(traceCodes)
                return
            }
            // The status entry still being present means nothing cleared it after the broadcast.
            if (printStatuses.containsKey(requestId)) {
                codesToString(traceCodes)
                printStatuses.remove(requestId)
                // The listener stays registered, so the answer to the re-sent request reaches it.
                val cb = printListeners[requestId]
                delayedPrints.remove(requestId)
                // Only a weak reference to the application context is queued, so an activity is
                // not kept alive by the queue.
                val op = PendingPrintOperation(WeakReference(context.applicationContext), requestId, methodType, printerId, data, cb)
                pendingPrintRequests.add(op)
                // This puts an entry in initListeners, so a user call to initialize is refused
                // until that entry is removed.
                launchInitialize(context, savedSubscriptionNumber, InitializeResultHandler())
            } else {
                codesToString(traceCodes)
                // No status entry is left, so the request counts as handled and only the task
                // entry is dropped.
                delayedPrints.remove(requestId)
            }
        }
}
