/*
 * Turns the boolean from an installation check into the next step: it calls PrintSdk.initialize
 * with the stored context, subscription number and listener, or reports an initialization error to
 * that listener.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.initialize
import sa.bridera.toolsdk.sdk.InitializeListener

/**
 * Internal callback for installation checks
 * Connects the installable check to initialization
 */
internal class InstallCheckCallback(
    private val appContext: Context,
    private val subscriptionNumber: String,
    private val listener: InitializeListener
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        // Only true continues to initialize. False ends at the listener's error callback and makes
        // no SDK call.
        if (isInstalled) {
            initialize(appContext, subscriptionNumber, listener)
        } else {
            listener.onInitializeError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
