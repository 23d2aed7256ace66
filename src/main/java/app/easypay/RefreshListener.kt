/*
 * Animator listener that calls the fragment's dismissSafely when the animation ends.
 */
package app.easypay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class RefreshListener(private val fragment: BottomSheetFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        fragment.dismissSafely()
    }
}
