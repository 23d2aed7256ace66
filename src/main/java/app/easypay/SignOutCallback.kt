/*
 * Bridges an installation check to sign-out: installed calls PrintSdk.signOut with the context and
 * listener, and not installed reports onSignOutError.
 */
package app.easypay

import android.content.Context
import app.easypay.PrintSdk.signOut
import sa.bridera.toolsdk.sdk.SignOutListener

/**
 * Callback for sign out after install check
 */
internal class SignOutCallback(
    private val appContext: Context,
    private val listener: SignOutListener?
) : (Boolean) -> Unit {
    override fun invoke(isInstalled: Boolean) {
        if (isInstalled) {
            // A null listener is still passed on to signOut.
            signOut(appContext, listener)
        } else {
            listener?.onSignOutError("EasyPay Tool app is not installed. Please install it from Google Play Store.")
        }
    }
}
