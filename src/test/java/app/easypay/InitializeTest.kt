package app.easypay

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.sdk.EasyTool
import sa.bridera.toolsdk.sdk.InitializeListener
import sa.bridera.toolsdk.sdk.PrintListener

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val initListener = object : InitializeListener {
        override fun onInitializeSuccess() { events += "init ok" }
        override fun onInitializeError(error: String) { events += "init error $error" }
    }
    private val printListener = object : PrintListener {
        override fun onPrintSuccess(result: String?) { events += "print ok $result" }
        override fun onPrintError(error: String) { events += "print error $error on ${Looper.myLooper() == Looper.getMainLooper()}" }
    }

    @Before
    fun installToolApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CharCodeStrings.getBasePackagePath() })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun answer(request: Bundle, status: String, result: String? = null) {
        app.sendBroadcast(Intent(CharCodeStrings.getBasePackageWithClassSuffix())
            .putExtra(CharCodeStrings.getIdentifiers(), request.getString(CharCodeStrings.getIdentifiers()))
            .putExtra(CharCodeStrings.getStatusNames(), status)
            .putExtra(CharCodeStrings.getResultData(), result))
        idle()
    }

    private fun startedRequest(action: String): Bundle {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(CharCodeStrings.getBasePackagePath(), intent.`package`)
        return intent.getBundleExtra("data")!!
    }

    private fun lastPrintRequest(): Bundle {
        val intent = shadowOf(app).broadcastIntents.last()
        assertEquals(CharCodeStrings.getBasePackageWithSuffix(), intent.action)
        return intent.getBundleExtra("data")!!
    }

    @Test
    fun initializeStartsTheToolAppAndHearsItsAnswer() {
        EasyPaySdk(app, "12345").initialize(initListener)
        val request = startedRequest(CharCodeStrings.getPackagePrefixWithBase())
        assertEquals("12345", request.getString(CharCodeStrings.getSubsystems()))
        answer(request, CharCodeStrings.getOkCodes())
        assertEquals(listOf("init ok"), events)
    }

    @Test
    fun unansweredPrintIsResentAfterReinitialization() {
        val sdk = EasyPaySdk(app, "12345")
        sdk.initialize(initListener)
        answer(startedRequest(CharCodeStrings.getPackagePrefixWithBase()), CharCodeStrings.getOkCodes())
        sdk.printText("p1", "hello", printListener)
        val print = lastPrintRequest()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        answer(startedRequest(CharCodeStrings.getPackagePrefixWithBase()), CharCodeStrings.getOkCodes())
        val resent = lastPrintRequest()
        assertEquals(print.getString(CharCodeStrings.getIdentifiers()), resent.getString(CharCodeStrings.getIdentifiers()))
        assertEquals("hello", resent.getString(CharCodeStrings.getTextCodes()))
        answer(resent, CharCodeStrings.getOkCodes(), "5")
        assertEquals(listOf("init ok", "print ok 5"), events)
    }

    @Test
    fun cashDrawerGoesToTheToolAppAndFailsOnMainBeforeInitialize() {
        EasyTool::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EasyTool.openCashDrawer("p1", printListener)
        idle()
        assertTrue(events.single(), events.single().startsWith("print error ") && events.single().endsWith(" on true"))

        EasyTool.initialize(app, "12345", initListener)
        answer(startedRequest(CharCodeStrings.getPackagePrefixWithBase()), CharCodeStrings.getOkCodes())
        EasyTool.openCashDrawer("p1", printListener)
        idle()
        val drawer = lastPrintRequest()
        assertEquals("p1", drawer.getString("printerId"))
        assertTrue(drawer.keySet().any { drawer.get(it) == CharCodeStrings.getActionCodes() })
        answer(drawer, CharCodeStrings.getOkCodes())
        assertEquals("print ok null", events.last())
    }
}
