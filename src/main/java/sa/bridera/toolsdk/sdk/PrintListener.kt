package sa.bridera.toolsdk.sdk

/**
 * Implemented by the SDK's caller to hear the result of a print or cash drawer request.
 */
interface PrintListener {
    fun onPrintSuccess(result: String?)
    fun onPrintError(error: String)
}
