// Plays the calling app: runs each job of the SDK once, with the printer tool app's stand-in answering.
// Run it with: mvn -B -ntp test -Dtest=Example
package sa.bridera.toolsdk.example

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.easypay.EasyPaySdk
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.sdk.EasyTool
import sa.bridera.toolsdk.sdk.InitializeListener
import sa.bridera.toolsdk.sdk.PrintListener
import sa.bridera.toolsdk.sdk.PrinterSelectListener
import sa.bridera.toolsdk.sdk.SignOutListener
import sa.bridera.toolsdk.stubs.PrinterToolStandIn

/**
 * Under Robolectric the main looper moves only when idled, so each job call below is followed by
 * answer().
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Selection names the first pair, so every job goes to P-1 and P-2 should show no output.
     */
    private val tool = PrinterToolStandIn("P-1" to "Front counter", "P-2" to "Kitchen")
    /**
     * Stays empty until onPrinterSelected sets it, so selection must come before the print calls.
     */
    private var printerId = ""

    /**
     * One object implements all four listener interfaces, so the same value can go to every job.
     */
    private val listener = object : InitializeListener, PrinterSelectListener, PrintListener, SignOutListener {
        override fun onInitializeSuccess() = println("onInitializeSuccess()")
        override fun onInitializeError(error: String) = println("onInitializeError($error)")
        override fun onPrinterSelected(printerId: String, printerName: String?) {
            // The qualifier is needed because the parameter printerId hides the field.
            this@Example.printerId = printerId
            println("onPrinterSelected($printerId, $printerName)")
        }
        override fun onPrinterSelectionError(error: String) = println("onPrinterSelectionError($error)")
        override fun onPrinterSelectionCancelled() = println("onPrinterSelectionCancelled()")
        override fun onPrintSuccess(result: String?) = println("onPrintSuccess($result)")
        override fun onPrintError(error: String) = println("onPrintError($error)")
        override fun onSignOutSuccess() = println("onSignOutSuccess()")
        override fun onSignOutError(error: String) = println("onSignOutError($error)")
    }

    @Test
    fun run() {
        // A FragmentActivity is what the install sheet needs. Since install runs before
        // initialize, the package is known and no sheet appears.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Must come before any request, so that the package is known and print broadcasts have a
        // receiver.
        tool.install(activity)
        // This second EasyPaySdk covers the jobs that EasyTool does not offer. It is never
        // initialized itself and relies on the number kept by EasyTool.initialize.
        val sdk = EasyPaySdk(activity, "SUB-12345")

        // The EasyTool calls launch on Main, so nothing is sent until answer() idles the looper.
        EasyTool.initialize(activity, "SUB-12345", listener)
        answer()
        EasyTool.selectPrinter(listener)
        answer()
        EasyTool.printReceipt("Receipt 42\nCoffee 1 x 3.50\n", printerId, listener)
        answer()
        sdk.printBytes(printerId, Base64.getEncoder().encodeToString(byteArrayOf(0x1b, 0x40, 0x0a)), listener)
        answer()
        sdk.printImage(printerId, Base64.getEncoder().encodeToString(byteArrayOf(0x42, 0x4d, 0x00, 0x01)), listener)
        answer()
        EasyTool.openCashDrawer(printerId, listener)
        answer()
        sdk.signOut(listener)
        answer()

        for (id in listOf("P-1", "P-2")) {
            println("$id put out ${tool.output(id).size} bytes: ${tool.output(id).contentToString()}")
            // Keeps printable ASCII and newlines, so control bytes from the raw and image jobs
            // drop out of the text line.
            println("$id text: ${String(tool.output(id)).filter { it.code in 32..126 || it == '\n' }}")
            println("$id drawer opened ${tool.drawerOpenings(id)} time(s)")
        }
    }

    // Lets the SDK send its request, has the stand-in answer it, and lets the answer arrive.
    private fun answer() {
        shadowOf(Looper.getMainLooper()).idle()
        tool.answerStartedRequests()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
