/*
 * Checks the bottom sheet that an EasyPaySdk built on a FragmentActivity shows when the tool app's
 * package is missing. It is found through the activity's fragment manager under its tag. The tests
 * click its install button, drag its handle, and let the looper's clock run. The initialize
 * failure is expected only when the sheet goes away, not when the button is pressed.
 */
package app.easypay

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.bridera.toolsdk.R

/** The install sheet that a FragmentActivity caller sees when the tool app is missing. */
@RunWith(RobolectricTestRunner::class)
class InstallSheetTest : SdkTestBase() {
    /**
     * A FragmentActivity is needed because the sheet is added to its supportFragmentManager.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val notInstalled = "initialize error: EasyPay Tool app is not installed. Please install it from Google Play Store."

    private fun shownSheet(): AppInstallationBottomSheet {
        // No toolApp call is made here, so the package is unknown and initialize brings up the
        // sheet.
        EasyPaySdk(activity, "SUB-1234").initialize(listener)
        idle(1000) // the sheet checks the installation after a second
        return activity.supportFragmentManager.findFragmentByTag("AppInstallationBottomSheet") as AppInstallationBottomSheet
    }

    @Test
    fun sheetOffersTheInstallAndReportsNotInstalledWhenItCloses() {
        val sheet = shownSheet()
        val installButton = sheet.requireView().findViewById<View>(R.id.installButton)!!
        assertEquals(View.VISIBLE, installButton.visibility)
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.progressBar)!!.visibility)

        installButton.performClick()
        idle()
        // The store link is opened as ACTION_VIEW with no package set, so any app that handles the
        // link may open it.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertNull(browser.`package`)
        assertTrue(events.isEmpty())
        // Within 1.5 s after the click the sheet has left the activity, and the not-installed
        // error is reported exactly once.
        idle(1500)
        assertFalse(sheet.isAdded)
        assertEquals(listOf(notInstalled), events)
    }

    @Test
    fun noSheetShowsWhenTheToolAppIsInstalled() {
        val tool = toolApp()
        EasyPaySdk(activity, "SUB-1234").initialize(listener)
        tool.answer()
        assertNull(activity.supportFragmentManager.findFragmentByTag("AppInstallationBottomSheet"))
        assertEquals(listOf("initialized"), events)
    }

    @Test
    fun handleDragPastTheDismissDistanceClosesTheSheetAndAShortOneDoesNot() {
        val sheet = shownSheet()
        // The handle is the first child of the sheet's view.
        val handle = sheet.sheet!!.getChildAt(0)
        // A 100 px drag leaves the sheet in place while a 400 px one closes it, so the dismiss
        // distance lies between the two.
        drag(handle, 100f, 200f)
        idle(1000)
        assertTrue(sheet.isAdded)
        drag(handle, 100f, 500f)
        idle(1000)
        assertFalse(sheet.isAdded)
    }

    // A slow drag: the last move stands still, so the release carries no fling speed.
    private fun drag(view: View, fromY: Float, toY: Float) {
        // Each event is built with downTime and eventTime 0 and x 0; only the action and y change.
        fun touch(action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        touch(MotionEvent.ACTION_DOWN, fromY)
        repeat(2) {
            // The two moves go to the same y, so the second adds no distance before the release.
            Thread.sleep(5)
            touch(MotionEvent.ACTION_MOVE, toY)
        }
        touch(MotionEvent.ACTION_UP, toY)
    }
}
