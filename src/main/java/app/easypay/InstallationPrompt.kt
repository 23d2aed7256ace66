/*
 * Keeps process-wide flags so that only one installation bottom sheet is shown at a time. It opens
 * that sheet with the package name as an argument and the caller's callback wrapped in a Holder.
 * The sheet's onDismiss clears showing, and so does a failure here. A second call while showing
 * fails at once through the callback.
 */
package app.easypay

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

internal object InstallationPrompt {
    var pending: Boolean = false
    var showing: Boolean = false

    fun showInstallPrompt(activity: FragmentActivity, packageName: String, listener: FailureCallback) {
        try {
            if (showing) {
                pending = false
                listener.notifyFailure("Installation prompt is already showing. Please complete or dismiss it first.")
                return
            }

            showing = true

            // Create the bottom sheet with package name argument
            val bottomSheet = AppInstallationBottomSheet().apply {
                arguments = Bundle().apply {
                    putString("package_name", packageName)
                }
            }

            // Store the listener in the bottom sheet
            bottomSheet.listener = Holder(listener)

            // Show the bottom sheet
            val fragmentManager: FragmentManager = activity.supportFragmentManager
            bottomSheet.show(fragmentManager, "AppInstallationBottomSheet")

        } catch (e: Exception) {
            // Both flags are reset so that a later call can try again.
            pending = false
            showing = false
            listener.notifyFailure("Failed to show installation prompt: ${e.message}")
        }
    }

}
