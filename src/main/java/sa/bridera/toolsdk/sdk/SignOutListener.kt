package sa.bridera.toolsdk.sdk

/**
 * Implemented by the SDK's caller to hear the result of a sign out request.
 */
interface SignOutListener {
    fun onSignOutSuccess()
    fun onSignOutError(error: String)
}
