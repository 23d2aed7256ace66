package app.easypay

import android.content.Context
import sa.bridera.toolsdk.sdk.InitializeListener
import sa.bridera.toolsdk.sdk.PrintListener
import sa.bridera.toolsdk.sdk.PrinterSelectListener
import sa.bridera.toolsdk.sdk.SignOutListener

/**
 * Facade that forwards each operation to PrintSdk.checkAppInstalled with an action name and a
 * matching callback.
 */
class EasyPaySdk(
    val context: Context,
    val subscriptionNumber: String
) {
    /**
     * Initialize the EasyTool SDK with initialize callbacks
     * @param listener The initialize listener to handle initialize responses
     */
    fun initialize(listener: InitializeListener) {
        // The trace call runs before every operation, including the busy check below.
        PrintSdk.codesToString(PrintSdk.traceCodes)
        // Validar que no haya otra inicialización en curso
        if (PrintSdk.initListeners.isNotEmpty()) {
            // When an operation is already pending, the trace call runs again, the caller
            // receives an error, and nothing is launched.
            PrintSdk.codesToString(PrintSdk.traceCodes)
            listener.onInitializeError("Another initialization is already in progress. Please wait for it to complete.")
            return
        }

        // Only this callback receives subscriptionNumber.
        PrintSdk.checkAppInstalled(
            context,
            "initialize",
            InstallCheckCallback(context, subscriptionNumber, listener)
        )
    }

    /**
     * Initiate the process of selecting a printer
     * @param listener The printer select listener to handle printer selection response
     */
    fun selectPrinter(listener: PrinterSelectListener?) {
        PrintSdk.codesToString(PrintSdk.traceCodes)
        // Validar que no haya otra selección de impresora en curso
        if (PrintSdk.printerSelectListeners.isNotEmpty()) {
            PrintSdk.codesToString(PrintSdk.traceCodes)
            // A null listener means the rejection is reported to no one.
            listener?.onPrinterSelectionError("Another printer selection is already in progress. Please wait for it to complete.")
            return
        }
        
        PrintSdk.checkAppInstalled(
            context,
            "selectPrinter",
            PrinterSelectCallback(context, listener)
        )
    }

    /**
     * Print text on the given printer
     * @param printerId id of the printer to print on
     * @param text text data to print
     * @param listener The print listener to handle print response
     */
    fun printText(printerId: String, text: String, listener: PrintListener?) {
        // printText, printBytes and printImage have no in-progress guard, so several print calls
        // may run at once.
        PrintSdk.codesToString(PrintSdk.traceCodes)
        PrintSdk.checkAppInstalled(
            context,
            "printText",
            PrintImageCallback(context, printerId, text, listener)
        )
    }

    /**
     * Print bytes on the given printer
     * @param printerId id of the printer to print on
     * @param base64Bytes base64-encoded bytes data to print
     * @param listener The print listener to handle print response
     */
    fun printBytes(printerId: String, base64Bytes: String, listener: PrintListener?) {
        PrintSdk.codesToString(PrintSdk.traceCodes)
        // PrintBase64Callback takes the data before printerId, which is the reverse of the other
        // print callbacks.
        PrintSdk.checkAppInstalled(
            context,
            "printBytes",
            PrintBase64Callback(context, base64Bytes, printerId, listener)
        )
    }

    /**
     * Print an image on the given printer
     * @param printerId id of the printer to print on
     * @param base64Image base64-encoded image data to print
     * @param listener The print listener to handle print response
     */
    fun printImage(printerId: String, base64Image: String, listener: PrintListener?) {
        PrintSdk.codesToString(PrintSdk.traceCodes)
        PrintSdk.checkAppInstalled(
            context,
            "printImage",
            PrintCustomCallback(context, printerId, base64Image, listener)
        )
    }

    /**
     * Open the cash drawer of the given printer
     * @param printerId id of the printer whose drawer to open
     * @param listener The print listener to handle the response
     */
    fun openCashDrawer(printerId: String, listener: PrintListener?) {
        PrintSdk.codesToString(PrintSdk.traceCodes)
        PrintSdk.checkAppInstalled(
            context,
            "openCashDrawer",
            PrintTextCallback(listener, context, printerId)
        )
    }

    /**
     * Initiate the sign out process
     * @param listener The sign out listener to handle sign out response
     */
    fun signOut(listener: SignOutListener?) {
        PrintSdk.codesToString(PrintSdk.traceCodes)
        // Validar que no haya otro sign out en curso
        if (PrintSdk.signOutListeners.isNotEmpty()) {
            PrintSdk.codesToString(PrintSdk.traceCodes)
            // At most one sign-out may be pending, and a second call is rejected immediately.
            listener?.onSignOutError("Another sign out is already in progress. Please wait for it to complete.")
            return
        }
        
        PrintSdk.checkAppInstalled(
            context,
            "signOut",
            SignOutCallback(context, listener)
        )
    }
}
