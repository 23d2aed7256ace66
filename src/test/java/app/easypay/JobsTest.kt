/*
 * Runs each job once, as an app would call it, against a tool app with one printer. The tests
 * check what reaches the listener and what the printer put out. Requests go out as started
 * activities or broadcasts; tool.answer() idles the looper, replies to the activity requests and
 * lets the replies arrive. Print broadcasts are answered by the tool's receiver when the looper
 * delivers them. Most tests use sdk, which is initialized lazily on first use; the first test and
 * the EasyTool test build their own.
 */
package app.easypay

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.sdk.EasyTool

/** One short test a job, as an app calls the SDK, with the tool app's stand-in answering. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : SdkTestBase() {
    /**
     * With the single printer, a selection answer always names P-1.
     */
    private val tool = toolApp("P-1" to "Front counter")
    /**
     * Lazy, so that tests which initialize by themselves never send this setup's initialize
     * request.
     */
    private val sdk by lazy { initializedSdk(tool) }

    @Test
    fun initializeReachesTheListenerAndKeepsTheSubscriptionNumber() {
        EasyPaySdk(app, "SUB-1234").initialize(listener)
        // peek leaves the request in place, so tool.answer() can still take and answer it.
        val request = shadowOf(app).peekNextStartedActivity()
        assertEquals(CharCodeStrings.getInitializeAction(), request.action)
        assertEquals(CharCodeStrings.getBasePackagePath(), request.`package`)
        tool.answer()
        assertEquals(listOf("initialized"), events)

        // A new EasyPaySdk built with "ignored" still sends SUB-1234, so the number kept by
        // initialize wins over the constructor's.
        PrintSdk.clearState() // as after a restart: only the stored number is left
        EasyPaySdk(app, "ignored").selectPrinter(listener)
        val selection = nextStartedRequest(CharCodeStrings.getSelectPrinterAction())
        assertEquals("SUB-1234", selection.getString(CharCodeStrings.getSubscriptionNumbers()))
    }

    @Test
    fun selectPrinterHearsThePrinterOrTheCancel() {
        sdk.selectPrinter(listener)
        tool.answer()
        // The second tool has no printers, so its answer to the selection is a cancel.
        val noPrinters = toolApp()
        sdk.selectPrinter(listener)
        noPrinters.answer()
        assertEquals(listOf("selected P-1 Front counter", "selection cancelled"), events)
    }

    @Test
    fun printTextReachesThePrinter() {
        sdk.printText("P-1", "Total 3.50\n", listener)
        tool.answer()
        // Calls PrintSdk without an EasyPaySdk, using "direct" as the request id.
        PrintSdk.print(app, "direct", CharCodeStrings.getPrintTextCodes(), "P-1", "Paid\n", listener)
        tool.answer()
        // The result is the byte count: "Total 3.50\n" is 11 bytes and "Paid\n" is 5.
        assertEquals(listOf("printed 11", "printed 5"), events)
        assertEquals("Total 3.50\nPaid\n", String(tool.output("P-1")))
    }

    @Test
    fun printBytesSendsThemAsBase64() {
        sdk.printBytes("P-1", Base64.getEncoder().encodeToString(byteArrayOf(0x1b, 0x40, 0x0a)), listener)
        tool.answer()
        // Which key the bundle carries tells bytes from text or image.
        assertTrue(lastPrintRequest().containsKey(CharCodeStrings.getBytesCodes()))
        assertEquals(listOf("printed 3"), events)
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x0a), tool.output("P-1"))
    }

    @Test
    fun printImageSendsItAsBase64() {
        sdk.printImage("P-1", Base64.getEncoder().encodeToString(byteArrayOf(0x42, 0x4d)), listener)
        tool.answer()
        assertTrue(lastPrintRequest().containsKey(CharCodeStrings.getImageCodes()))
        assertEquals(listOf("printed 2"), events)
        assertArrayEquals(byteArrayOf(0x42, 0x4d), tool.output("P-1"))
    }

    @Test
    fun openCashDrawerSendsTheDrawerRequest() {
        sdk.openCashDrawer("P-1", listener)
        tool.answer()
        val request = lastPrintRequest()
        assertEquals("P-1", request.getString("printerId"))
        // The drawer request carries only printerId and a marker value. With no text or data to
        // print, the result is 0 bytes.
        assertTrue(request.keySet().any { request.get(it) == CharCodeStrings.getOpenDrawerCodes() })
        assertEquals(listOf("printed 0"), events)
        assertEquals(1, tool.drawerOpenings("P-1"))
    }

    @Test
    fun signOutEndsTheSubscription() {
        sdk.signOut(listener)
        tool.answer()
        sdk.printText("P-1", "after", listener)
        // After sign out, printing fails in the same way as it does before any initialize.
        assertEquals(listOf("signed out", "print error: $NO_SUBSCRIPTION"), events)
    }

    @Test
    fun easyToolTasksReachTheToolAppOnlyAfterInitialize() {
        // The companion's private var compiles to a static field on EasyTool. Setting it to null
        // through reflection makes EasyTool uninitialized whatever earlier tests did.
        EasyTool::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EasyTool.printReceipt("R", "P-1", listener)
        EasyTool.printDocument("D", "P-1", listener)
        EasyTool.printReport("P", "P-1", listener)
        EasyTool.selectPrinter(listener)
        EasyTool.openCashDrawer("P-1", listener)
        assertTrue(events.isEmpty()) // the failures are reported on Main
        idle()
        val notInitialized = "EasyTool is not initialized. Call EasyTool.initialize first."
        // Each task fails on Main in the order it was launched, so the three prints come first,
        // then the selection, then the drawer.
        assertEquals(List(3) { "print error: Print failed: $notInitialized" } + listOf(
            "selection error: Printer selection failed: $notInitialized",
            "print error: Cash drawer operation failed: $notInitialized"), events)

        events.clear()
        EasyTool.initialize(app, "SUB-1234", listener)
        tool.answer()
        EasyTool.printReceipt("R", "P-1", listener)
        EasyTool.printDocument("D", "P-1", listener)
        EasyTool.printReport("P", "P-1", listener)
        // One answer pass is enough for all three prints, since their broadcasts are delivered and
        // answered in one idle.
        tool.answer()
        EasyTool.selectPrinter(listener)
        tool.answer()
        EasyTool.openCashDrawer("P-1", listener)
        tool.answer()
        assertEquals(listOf("initialized") + List(3) { "printed 1" } + listOf("selected P-1 Front counter", "printed 0"), events)
        // The output joins the three texts in launch order.
        assertEquals("RDP", String(tool.output("P-1")))
    }

    companion object {
        /**
         * Must match the SDK's text word for word, as tests compare whole event strings.
         */
        const val NO_SUBSCRIPTION = "No subscription number available. Please initialize SDK first with subscription number."
    }
}
