/*
 * Shows a bottom sheet that checks, after a one-second pause, whether a given package is
 * installed, and reports the outcome to a listener when the sheet is dismissed. The package name
 * comes from the "package_name" argument. The check coroutine started in onViewCreated either
 * closes the sheet after a short success pause or leaves it open with an install button. That
 * button tries the Play Store app, then a browser, then closes the sheet. The installed and
 * resultMessage fields carry the outcome until onDismiss picks which callback to make, and
 * onDismiss also clears InstallationPrompt's flags.
 */
package app.easypay

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sa.bridera.toolsdk.R

/**
 * Bottom sheet that checks whether the tool app is installed and offers to install it
 */
class AppInstallationBottomSheet : BottomSheetFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var titleText: TextView
    private lateinit var installButton: Button
    private lateinit var helpText: TextView

    /**
     * Written by the check coroutine and by finishWithResult, and read in onDismiss, where true
     * takes precedence over any stored message.
     */
    private var installed: Boolean = false
    /**
     * When this is non-null at dismissal, the listener gets notifyFailure with this text instead
     * of onResult(false); the installed branch resets it to null.
     */
    private var resultMessage: String? = null

    /**
     * The install button reads this field, and the button can only be clicked after onViewCreated
     * has assigned it from the arguments.
     */
    private var packageName: String? = null

    /**
     * When this is null, onDismiss makes no callback at all.
     */
    var listener: Holder? = null

    /**
     * Uses attachToRoot false, so the container only supplies layout parameters and the caller
     * attaches the view.
     */
    override fun createContentView(inflater: LayoutInflater, container: LinearLayout?): View {
        return inflater.inflate(R.layout.easytool_sdk_fragment_app_installation_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        progressBar = view.findViewById(R.id.progressBar)
        statusText = view.findViewById(R.id.statusText)
        titleText = view.findViewById(R.id.bottomSheetTitle)
        installButton = view.findViewById(R.id.installButton)
        helpText = view.findViewById(R.id.helpText)

        // Set up install button
        installButton.setOnClickListener {
            try {
                val packageName = this.packageName ?: "sa.bridera.tool"

                // setPackage limits resolution to the Play Store app, so resolveActivity returns
                // null when that app is missing and the browser fallback runs.
                val playStoreIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    setPackage("com.android.vending")
                }

                showStatus("Opening Google Play Store...")

                // Check if the app can handle this intent
                if (playStoreIntent.resolveActivity(requireContext().packageManager) == null) {
                    // Fall back to opening the page in a browser
                    openInBrowser(packageName)
                } else {
                    try {
                        startActivity(playStoreIntent)
                        showStatus("Redirected to Google Play Store")
                    } catch (e: Exception) {
                        // resolveActivity can succeed while startActivity still throws, for
                        // example when the activity is not exported, so this path falls back to
                        // the browser as well.
                        openInBrowser(packageName)
                    }
                }

                // Close bottom sheet after redirect
                lifecycleScope.launch {
                    kotlinx.coroutines.delay(1500)
                    finishWithResult(false)
                }

            } catch (e: Exception) {
                // This is reached only when something outside the inner try throws, such as
                // requireContext on a detached fragment.
                val errorMsg = "Failed to open Google Play Store: ${e.message}"
                resultMessage = errorMsg
                showStatus(errorMsg)

                // Show manual instructions
                lifecycleScope.launch {
                    kotlinx.coroutines.delay(2000)
                    showStatus("Please search for 'Easy Tool' manually in the Play Store")
                    kotlinx.coroutines.delay(3000)
                    finishWithResult(false)
                }
            }
        }

        packageName = arguments?.getString("package_name") ?: "sa.bridera.tool"

        // Start installation check
        lifecycleScope.launch {
            try {
                showStatus("Checking app installation...")

                // Wait 1 second
                kotlinx.coroutines.delay(1000)

                // Check if app is installed
                val packageManager = requireContext().packageManager
                val targetPackage = packageName ?: "sa.bridera.tool"

                try {
                    // Flags 0 requests only basic info. A missing package throws
                    // NameNotFoundException, which sets installed to false instead of falling into
                    // the outer catch.
                    packageManager.getPackageInfo(targetPackage, 0)
                    installed = true
                } catch (e: PackageManager.NameNotFoundException) {
                    installed = false
                }

                if (!installed) {
                    // App is not installed
                    showStatus("Easy Tool is not installed")
                    titleText.text = "App Required"
                    progressBar.visibility = View.GONE
                    installButton.visibility = View.VISIBLE
                    helpText.visibility = View.VISIBLE
                    // The early return below skips finishWithResult, so the sheet stays open until
                    // the user acts or dismisses it.
                    resultMessage = "Easy Tool is not installed"

                    // Keep the sheet open so the user can install the app
                    return@launch

                } else {
                    // App is installed
                    showStatus("Easy Tool is installed!")
                    titleText.text = "App Ready"
                    progressBar.visibility = View.GONE
                    resultMessage = null

                    // Wait 1.5 seconds to show success
                    kotlinx.coroutines.delay(1500)
                }

                // Only the installed path reaches this call; it passes true, so onDismiss calls
                // onResult(true).
                finishWithResult(installed)

            } catch (e: Exception) {
                val errorMsg = "Error checking installation: ${e.message}"
                resultMessage = errorMsg
                showStatus(errorMsg)
                titleText.text = "Check Failed"
                progressBar.visibility = View.GONE

                // The error text stays visible for 2000 ms before the sheet closes. resultMessage
                // was set above, so onDismiss reports it as a failure.
                kotlinx.coroutines.delay(2000)
                finishWithResult(false)
            }
        }
    }

    /**
     * Finish with result and close bottom sheet
     */
    private fun finishWithResult(installed: Boolean) {
        // This only records the flag and dismisses the sheet; the listener is notified later, from
        // onDismiss.
        try {
            this.installed = installed

            try {
                // The sheet is skipped when it is detached or its activity is finishing or
                // destroyed. dismissAllowingStateLoss avoids the exception that dismiss throws
                // after the state has been saved.
                if (isAdded && activity != null) {
                    if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                        dismissAllowingStateLoss()
                    }
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fallback method to open in browser
     */
    private fun openInBrowser(packageName: String) {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            }
            startActivity(browserIntent)
            showStatus("Opened in browser")
        } catch (e: Exception) {
            // If all else fails, show manual instructions
            showStatus("Please search for 'Easy Tool' in the Play Store manually")
        }
    }

    /**
     * Update status text safely
     */
    private fun showStatus(message: String) {
        // Text updates go through lifecycleScope, so they stop once the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launch {
            statusText.text = message
        }
    }

    /**
     * Handle dismiss event to call callback
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        try {
            listener?.let { l ->
                InstallationPrompt.pending = false
                InstallationPrompt.showing = false

                // Handle different result scenarios
                when {
                    // The order decides the outcome: an installed result wins, then a stored
                    // failure message, and otherwise a plain negative result.
                    installed -> {
                        PrintSdk.codesToString(PrintSdk.traceCodes)
                        l.delegate.onResult(true)
                    }

                    resultMessage != null -> {
                        l.delegate.notifyFailure(resultMessage!!)
                    }

                    else -> {
                        PrintSdk.codesToString(PrintSdk.traceCodes)
                        l.delegate.onResult(false)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
