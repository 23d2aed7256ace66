package sa.bridera.toolsdk.sdk

/**
 * Implemented by the SDK's caller to hear the result of an initialize request.
 */
interface InitializeListener {
    fun onInitializeSuccess()
    fun onInitializeError(error: String)
}
