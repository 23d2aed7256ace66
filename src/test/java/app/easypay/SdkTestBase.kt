/*
 * Base class for the SDK tests. One Recorder turns every listener callback into a line in events,
 * so a test can assert the whole sequence with one list comparison. Before each test it clears the
 * SDK's singleton objects. The helpers drive the main looper and install PrinterToolStandIn. They
 * also pick out the last request sent, as a started activity or a print broadcast, and answer a
 * request by hand. Answers only arrive after an idle, so tests idle between a request and its
 * check.
 */
package app.easypay

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.sdk.InitializeListener
import sa.bridera.toolsdk.sdk.PrintListener
import sa.bridera.toolsdk.sdk.PrinterSelectListener
import sa.bridera.toolsdk.sdk.SignOutListener
import sa.bridera.toolsdk.stubs.PrinterToolStandIn

/** Shared by the tests: one listener that records every callback, and ways to answer requests. */
abstract class SdkTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test object for each test, so events starts empty every time.
     */
    protected val events = mutableListOf<String>()
    protected val listener = Recorder()

    /**
     * An inner class, so every callback appends to the events of the test that made it.
     */
    protected inner class Recorder : InitializeListener, PrinterSelectListener, PrintListener, SignOutListener {
        override fun onInitializeSuccess() { events += "initialized" }
        override fun onInitializeError(error: String) { events += "initialize error: $error" }
        override fun onPrinterSelected(printerId: String, printerName: String?) { events += "selected $printerId $printerName" }
        override fun onPrinterSelectionError(error: String) { events += "selection error: $error" }
        override fun onPrinterSelectionCancelled() { events += "selection cancelled" }
        override fun onPrintSuccess(result: String?) { events += "printed $result" }
        override fun onPrintError(error: String) { events += "print error: $error" }
        override fun onSignOutSuccess() { events += "signed out" }
        override fun onSignOutError(error: String) { events += "sign out error: $error" }
    }

    // PrintSdk and InstallationPrompt are objects that outlive a test: start each test from a new SDK.
    @Before
    fun startFromANewSdk() {
        // Without this reset, stored subscriptions, listeners and busy flags from one test would
        // leak into the next.
        PrintSdk.clearState()
        InstallationPrompt.pending = false
        InstallationPrompt.showing = false
    }

    /**
     * With 0, only tasks already due are run; a larger value moves the clock forward so that
     * delayed tasks such as the retry or the sheet's check run.
     */
    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Every call registers a further receiver on the app, and earlier ones stay registered for the
     * rest of the test.
     */
    protected fun toolApp(vararg printers: Pair<String, String>) = PrinterToolStandIn(*printers).also { it.install(app) }

    /** Lets the SDK send its requests, has the tool app answer them, and lets the answers arrive. */
    protected fun PrinterToolStandIn.answer() {
        idle()
        answerStartedRequests()
        idle()
    }

    /**
     * Returns an SDK whose initialize was answered, with the "initialized" event removed.
     */
    protected fun initializedSdk(tool: PrinterToolStandIn) = EasyPaySdk(app, "SUB-1234").also {
        it.initialize(listener)
        tool.answer()
        events.clear()
    }

    /** Makes the tool app's package known without anything that answers: the test answers by hand. */
    protected fun installSilentToolApp() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CharCodeStrings.getBasePackagePath() })

    /**
     * Initialize, selection and sign out go out as started activities carrying a "data" bundle.
     * Prints go out as broadcasts, which lastPrintRequest picks up.
     */
    protected fun nextStartedRequest(action: String): Bundle {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(CharCodeStrings.getBasePackagePath(), intent.`package`)
        return intent.getBundleExtra("data")!!
    }

    protected fun lastPrintRequest(): Bundle {
        // last picks the newest print broadcast, the one just sent.
        val intent = shadowOf(app).broadcastIntents.last { it.action == CharCodeStrings.getBasePackageWithSuffix() }
        return intent.getBundleExtra("data")!!
    }

    /**
     * Builds the same reply that PrinterToolStandIn sends. The error text "tool says no" goes
     * along with every status, and result stays null unless it is given.
     */
    protected fun answerByHand(request: Bundle, status: String, result: String? = null) {
        app.sendBroadcast(Intent(CharCodeStrings.getBasePackageWithClassSuffix())
            .putExtra(CharCodeStrings.getRequestIds(), request.getString(CharCodeStrings.getRequestIds()))
            .putExtra(CharCodeStrings.getStatusNames(), status)
            .putExtra(CharCodeStrings.getResultData(), result)
            .putExtra(CharCodeStrings.getErrorMessages(), "tool says no"))
        // Idle so that the SDK's receiver has run before the caller asserts.
        idle()
    }
}
