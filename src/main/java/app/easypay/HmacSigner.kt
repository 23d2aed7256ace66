/*
 * Computes a keyed MAC of a string and returns it as lowercase hex. The algorithm name is kept as
 * character codes and rebuilt for both the Mac instance and the key spec. Any exception yields an
 * empty string.
 */
package app.easypay

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {
    private val errorMessage = listOf(67, 114, 121, 112, 116, 111, 85, 116, 105, 108, 115)
    private val hmacAlgorithm = listOf(72, 109, 97, 99, 83, 72, 65, 50, 53, 54)

    // Turns a list of character codes back into text.
    private fun List<Int>.charsToString() = this.map { it.toChar() }.joinToString("")

    fun sign(data: String, key: String): String {
        return try {
            // Each MAC byte becomes two hex digits through "%02x", so a byte of -1 prints as "ff".
            Mac.getInstance(hmacAlgorithm.charsToString()).apply {
                init(SecretKeySpec(key.toByteArray(), hmacAlgorithm.charsToString()))
            }.doFinal(data.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            errorMessage.charsToString()
            ""
        }
    }
}
