package app.easypay

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.sdk.InitializeListener

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeStartsTheToolAppAndHearsItsAnswer() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CharCodeStrings.getBasePackagePath() })
        var succeeded = false
        EasyPaySdk(app, "12345").initialize(object : InitializeListener {
            override fun onInitializeSuccess() { succeeded = true }
            override fun onInitializeError(error: String) = throw AssertionError(error)
        })

        val request = shadowOf(app).nextStartedActivity
        assertEquals(CharCodeStrings.getPackagePrefixWithBase(), request.action)
        assertEquals(CharCodeStrings.getBasePackagePath(), request.`package`)
        val data = request.getBundleExtra("data")!!
        assertEquals("12345", data.getString(CharCodeStrings.getSubsystems()))

        app.sendBroadcast(Intent(CharCodeStrings.getBasePackageWithClassSuffix())
            .putExtra(CharCodeStrings.getIdentifiers(), data.getString(CharCodeStrings.getIdentifiers()))
            .putExtra(CharCodeStrings.getStatusNames(), CharCodeStrings.getOkCodes()))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(succeeded)
    }
}
