/*
 * Builds a Bundle for a request that carries a signed token and a second signature over that token
 * and a timestamp. Bundle keys and the identifier value are held as character code lists and
 * rebuilt with charsToString. Each created token is recorded in validTokens with an expiry time,
 * and removeExpiredTokens prunes that map.
 */
package app.easypay

import android.content.Context
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

object TokenManager {
    /**
     * Held as character codes and turned back into the same text before each signing call.
     */
    private val signingKey = "SIGNING_KEY_PLACEHOLDER".map { it.code }
    private val sdkIdentifier = listOf(115, 97, 46, 101, 97, 115, 121, 112, 97, 121, 46, 116, 111, 111, 108, 115, 100, 107, 46, 69, 97, 115, 121, 84, 111, 111, 108)
    private val tokenKey = listOf(97, 117, 116, 104, 95, 116, 111, 107, 101, 110)
    private val timestampKey = listOf(116, 105, 109, 101, 115, 116, 97, 109, 112)
    private val signatureKey = listOf(115, 105, 103, 110, 97, 116, 117, 114, 101)
    private val versionKey = listOf(115, 100, 107, 95, 118, 101, 114, 115, 105, 111, 110)
    private val packageKey = listOf(99, 97, 108, 108, 105, 110, 103, 95, 112, 97, 99, 107, 97, 103, 101)
    private val identifierKey = listOf(115, 100, 107, 95, 105, 100, 101, 110, 116, 105, 102, 105, 101, 114)
    private val requestIdKey = listOf(114, 101, 113, 117, 101, 115, 116, 95, 105, 100)
    private val methodTypeKey = listOf(109, 101, 116, 104, 111, 100, 95, 116, 121, 112, 101)

    /**
     * Maps each issued token to its expiry in epoch milliseconds, and ConcurrentHashMap permits
     * updates from several threads without extra locking.
     */
    private val validTokens = ConcurrentHashMap<String, Long>()

    // Turns a list of character codes back into text.
    private fun List<Int>.charsToString() = this.map { it.toChar() }.joinToString("")

    fun createTokenBundle(context: Context, requestId: String, methodType: String): Bundle {
        // This is read separately from tokenTime, so the two values can differ by a few
        // milliseconds.
        val timestamp = System.currentTimeMillis()
        val packageName = context.packageName!!

        val tokenTime = System.currentTimeMillis()
        val tokenData = "$packageName:1.6.0:$tokenTime"
        val signature = HmacSigner.sign(tokenData, signingKey.charsToString())
        // For package p and tokenTime 1000, "p:1.6.0:1000" is signed, the token is "1000:<hex>",
        // and its expiry is 301000.
        val token = "$tokenTime:$signature"

        // Tokens stay valid for five minutes.
        validTokens[token] = tokenTime + 300000

        return Bundle().apply {
            putString(requestIdKey.charsToString(), requestId)
            putString(methodTypeKey.charsToString(), methodType)
            putString(packageKey.charsToString(), packageName)
            putString(tokenKey.charsToString(), token)
            putLong(timestampKey.charsToString(), timestamp)
            putString(versionKey.charsToString(), "1.6.0")
            // This signature covers the token plus timestamp, not tokenTime, and HmacSigner gives
            // an empty string on failure.
            putString(signatureKey.charsToString(), HmacSigner.sign("$token:$timestamp", signingKey.charsToString()))
            putString(identifierKey.charsToString(), sdkIdentifier.charsToString())
        }
    }

    fun removeExpiredTokens() {
        validTokens.clear()

        val now = System.currentTimeMillis()
        validTokens.entries.removeIf { (_, expiry) -> now >= expiry }
    }
}
