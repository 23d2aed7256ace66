// Stand-in for the printer tool app that the SDK talks to, not a rebuild of it. Written from the
// SDK's own code, it answers the SDK's requests under Robolectric so that each job runs here.
package sa.bridera.toolsdk.stubs

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import app.easypay.CharCodeStrings
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.robolectric.Shadows.shadowOf

/** Offers the given printers, each an id and a name. */
class PrinterToolStandIn(private vararg val printers: Pair<String, String>) {
    private val outputs = printers.associate { it.first to ByteArrayOutputStream() }
    private val drawerOpenings = mutableMapOf<String, Int>()
    private lateinit var context: Context

    /** Makes the tool app's package known to the package manager and starts hearing print requests. */
    fun install(context: Context) {
        this.context = context.applicationContext
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = CharCodeStrings.getBasePackagePath() })
        this.context.registerReceiver(printReceiver, IntentFilter(CharCodeStrings.getBasePackageWithSuffix()), Context.RECEIVER_EXPORTED)
    }

    /** Answers the activity requests that the SDK started, oldest first (Robolectric hands out the newest first). */
    fun answerStartedRequests() {
        val started = shadowOf(context as Application)
        val intents = mutableListOf<Intent>()
        while (started.peekNextStartedActivity()?.`package` == CharCodeStrings.getBasePackagePath()) {
            intents.add(0, started.nextStartedActivity)
        }
        for (intent in intents) {
            val request = intent.getBundleExtra("data") ?: continue
            when (intent.action) {
                CharCodeStrings.getInitializeAction() ->
                    if (request.getString(CharCodeStrings.getSubscriptionNumbers()).isNullOrEmpty()) {
                        answer(request, CharCodeStrings.getErrorCodes(), error = "No subscription number")
                    } else {
                        answer(request, CharCodeStrings.getOkCodes())
                    }
                CharCodeStrings.getSelectPrinterAction() -> {
                    val printer = printers.firstOrNull()
                    if (printer == null) {
                        answer(request, CharCodeStrings.getCancelCodes())
                    } else {
                        answer(request, CharCodeStrings.getOkCodes()) {
                            putExtra(CharCodeStrings.getPrinterIds(), printer.first)
                            putExtra(CharCodeStrings.getPrinterNames(), printer.second)
                        }
                    }
                }
                CharCodeStrings.getSignOutAction() -> answer(request, CharCodeStrings.getOkCodes())
            }
        }
    }

    /** What the printer put out so far. */
    fun output(printerId: String): ByteArray = outputs.getValue(printerId).toByteArray()

    /** How often the printer's cash drawer was opened. */
    fun drawerOpenings(printerId: String): Int = drawerOpenings[printerId] ?: 0

    private val printReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val request = intent.getBundleExtra("data") ?: return
            val printerId = request.getString("printerId").orEmpty()
            val output = outputs[printerId]
                ?: return answer(request, CharCodeStrings.getErrorCodes(), error = "Unknown printer: $printerId")
            val text = request.getString(CharCodeStrings.getTextCodes())
            val base64 = request.getString(CharCodeStrings.getBytesCodes()) ?: request.getString(CharCodeStrings.getImageCodes())
            val bytes = when {
                text != null -> text.toByteArray()
                base64 != null -> try {
                    Base64.getDecoder().decode(base64)
                } catch (e: IllegalArgumentException) {
                    return answer(request, CharCodeStrings.getErrorCodes(), error = "Not Base64: ${e.message}")
                }
                else -> {
                    drawerOpenings[printerId] = drawerOpenings(printerId) + 1
                    ByteArray(0)
                }
            }
            output.write(bytes)
            answer(request, CharCodeStrings.getOkCodes(), result = bytes.size.toString())
        }
    }

    private fun answer(request: Bundle, status: String, result: String? = null, error: String? = null, extras: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent(CharCodeStrings.getBasePackageWithClassSuffix()).apply {
            putExtra(CharCodeStrings.getRequestIds(), request.getString(CharCodeStrings.getRequestIds()))
            putExtra(CharCodeStrings.getStatusNames(), status)
            putExtra(CharCodeStrings.getResultData(), result)
            putExtra(CharCodeStrings.getErrorMessages(), error)
            extras()
        })
    }
}
