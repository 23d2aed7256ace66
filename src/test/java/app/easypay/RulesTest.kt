/*
 * Checks the input rules that the SDK applies before sending anything, and the busy guards that
 * reject a second call while one is in flight. It also checks the HMAC-signed token bundle that
 * goes with each request. A tool app is installed for every test, so calls that pass the checks
 * can be answered. The HMAC is worked out here from scratch and compared with what TokenManager
 * builds.
 */
package app.easypay

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks that stand before the requests, and the token that goes with each of them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : SdkTestBase() {
    private val tool = toolApp("P-1" to "Front counter")

    @Test
    fun initializeRejectsBlankAndShortNumbers() {
        // Whitespace alone counts as blank; "ab" is non-blank but still fails the format check.
        EasyPaySdk(app, "   ").initialize(listener)
        EasyPaySdk(app, "ab").initialize(listener)
        assertEquals(listOf(
            "initialize error: Subscription number cannot be empty or blank",
            "initialize error: Invalid subscription number format"), events)
    }

    @Test
    fun initializeSelectPrinterAndSignOutRejectASecondCallWhileBusy() {
        val sdk = EasyPaySdk(app, "SUB-1234")
        sdk.initialize(listener)
        // The second call fails at once, so its error comes before the first call's success.
        sdk.initialize(listener)
        tool.answer()
        sdk.selectPrinter(listener)
        sdk.selectPrinter(listener)
        // The selection and sign-out guards are separate: the first call of each goes through, and
        // only each repeat is rejected.
        sdk.signOut(listener)
        sdk.signOut(listener)
        tool.answer()
        assertEquals(listOf(
            "initialize error: Another initialization is already in progress. Please wait for it to complete.",
            "initialized",
            "selection error: Another printer selection is already in progress. Please wait for it to complete.",
            "sign out error: Another sign out is already in progress. Please wait for it to complete.",
            "selected P-1 Front counter",
            "signed out"), events)
    }

    @Test
    fun printBytesRejectsAnEmptyString() {
        // The empty string fails in the SDK itself, before any request or answer.
        initializedSdk(tool).printBytes("P-1", "", listener)
        assertEquals(listOf("print error: Cannot print empty base64 string"), events)
    }

    @Test
    fun tokenAndBundleSignatureAreHmacsOfTheirFields() {
        val bundle = TokenManager.createTokenBundle(app, "req-1", "M")
        assertEquals("req-1", bundle.getString(CharCodeStrings.getRequestIds()))
        val values = bundle.keySet().map { bundle.get(it) }
        // The token has the form "<digits>:<64 hex>". The digits are the issuedAt value that the
        // token's own signature covers.
        val token = values.filterIsInstance<String>().single { it.matches(Regex("\\d+:[0-9a-f]{64}")) }
        val signature = values.filterIsInstance<String>().single { it.matches(Regex("[0-9a-f]{64}")) }
        val timestamp = values.filterIsInstance<Long>().single()
        val (issuedAt, tokenSignature) = token.split(":")
        // The token signs "package:1.6.0:issuedAt", and the bundle signature covers the whole
        // token plus the bundle's one Long timestamp.
        assertEquals(hmacSha256("${app.packageName}:1.6.0:$issuedAt"), tokenSignature)
        assertEquals(hmacSha256("$token:$timestamp"), signature)
    }

    // HMAC (RFC 2104) over SHA-256 with the SDK's signing key, worked out here rather than taken from the SDK.
    private fun hmacSha256(data: String): String {
        // The key bytes are padded with zeros to 64 bytes, the SHA-256 block size.
        val key = "SIGNING_KEY_PLACEHOLDER".toByteArray().copyOf(64)
        fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }
        // inner = SHA-256((key xor 0x36 per byte) + data), then the result is SHA-256((key xor
        // 0x5c) + inner), written as lowercase hex.
        val inner = sha256(ByteArray(64) { (key[it].toInt() xor 0x36).toByte() }, data.toByteArray())
        return sha256(ByteArray(64) { (key[it].toInt() xor 0x5c).toByte() }, inner).joinToString("") { "%02x".format(it) }
    }
}
