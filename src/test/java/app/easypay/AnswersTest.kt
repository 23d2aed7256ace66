/*
 * Checks how the SDK treats the tool app's answers and their timing. No receiver answers here:
 * installSilentToolApp only makes the package known. Each answer is a broadcast that answerByHand
 * builds from a request's id, so the test picks the status and the moment. Setup answers
 * initialize by hand, and each test then prints and replies with a chosen status, or lets the
 * clock run past the retry window.
 */
package app.easypay

import android.os.Bundle
import app.easypay.JobsTest.Companion.NO_SUBSCRIPTION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the SDK takes the tool app's answers and their timing; the test answers by hand. */
@RunWith(RobolectricTestRunner::class)
class AnswersTest : SdkTestBase() {
    private val sdk = EasyPaySdk(app, "SUB-1234")

    /**
     * Every test starts from an SDK whose initialize got an OK answer by hand, with that event
     * cleared.
     */
    @Before
    fun initializeByHand() {
        installSilentToolApp()
        sdk.initialize(listener)
        answerByHand(nextStartedRequest(CharCodeStrings.getInitializeAction()), CharCodeStrings.getOkCodes())
        assertEquals(listOf("initialized"), events)
        events.clear()
    }

    /**
     * Returns the broadcast bundle, so the caller can answer with the same request id.
     */
    private fun print(text: String): Bundle {
        sdk.printText("P-1", text, listener)
        idle()
        return lastPrintRequest()
    }

    @Test
    fun printNotAnsweredWithinTwoSecondsIsResentAfterReinitializing() {
        val print = print("hello")
        // 2100 ms is just past the two-second window. The SDK then starts a new initialize
        // request, and only after that one is answered OK does the print go out again under its
        // first id.
        idle(2100)
        answerByHand(nextStartedRequest(CharCodeStrings.getInitializeAction()), CharCodeStrings.getOkCodes())
        val resent = lastPrintRequest()
        assertEquals(print.getString(CharCodeStrings.getRequestIds()), resent.getString(CharCodeStrings.getRequestIds()))
        assertEquals("hello", resent.getString(CharCodeStrings.getTextCodes()))
        answerByHand(resent, CharCodeStrings.getOkCodes(), "5")
        assertEquals(listOf("printed 5"), events)
    }

    @Test
    fun progressStopsTheRetryTimer() {
        val print = print("hello")
        // A progress answer before the window closes means no new initialize is started, as the
        // null check below shows.
        answerByHand(print, CharCodeStrings.getProgressStatusCodes())
        idle(2100)
        assertNull(shadowOf(app).nextStartedActivity)
        answerByHand(print, CharCodeStrings.getOkCodes(), "5")
        assertEquals(listOf("printed 5"), events)
    }

    @Test
    fun secondAnswerForTheSameIdWithinASecondIsDropped() {
        val print = print("hello")
        answerByHand(print, CharCodeStrings.getErrorCodes())
        // The listener is put back for this id, so the final assertion shows the repeat answer is
        // dropped by its timing, not for lack of a listener.
        PrintSdk.printListeners[print.getString(CharCodeStrings.getRequestIds())!!] = listener
        answerByHand(print, CharCodeStrings.getOkCodes(), "5")
        assertEquals(listOf("print error: tool says no"), events)
    }

    @Test
    fun cancelForAPrintOrAnUnknownStatusFailsIt() {
        answerByHand(print("a"), CharCodeStrings.getCancelCodes())
        // "PAUSED" is not one of the statuses the SDK knows, so it turns into an error that names
        // it.
        answerByHand(print("b"), "PAUSED")
        assertEquals(listOf("print error: Operation cancelled", "print error: Unknown response status: PAUSED"), events)
    }

    @Test
    fun errorAnswerToInitializeClearsTheStoredSubscription() {
        sdk.initialize(listener)
        answerByHand(nextStartedRequest(CharCodeStrings.getInitializeAction()), CharCodeStrings.getErrorCodes())
        // No idle is needed: once the failed initialize has cleared the number, the print fails at
        // once.
        sdk.printText("P-1", "after", listener)
        assertEquals(listOf("initialize error: tool says no", "print error: $NO_SUBSCRIPTION"), events)
    }
}
