/*
 * Shows a panel pinned to the bottom of the screen that slides in when started and can be dragged
 * down to close. onCreateView builds a full-screen FrameLayout root, whose tap dismisses, and
 * inside it a vertical LinearLayout sheet holding an inflated handle followed by whatever
 * createContentView returns. Two touch listeners, one on the handle and one on the sheet, read and
 * write the same gesture fields, so each gesture overwrites what the other left. A long enough
 * downward drag animates the sheet off by its own height and gives the end to RefreshListener; a
 * shorter one springs back to zero.
 */
package app.easypay

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import sa.bridera.toolsdk.R

open class BottomSheetFragment : DialogFragment() {

    /**
     * Null until onCreateView runs. The entry animation, both touch listeners and the close
     * animations all move this view.
     */
    var sheet: LinearLayout? = null
    /**
     * Full-screen backdrop behind the sheet; tapping any part of it outside the sheet calls
     * dismissSafely.
     */
    var root: FrameLayout? = null

    /**
     * Raw screen Y in pixels at ACTION_DOWN. Both listeners measure the drag distance dy from
     * here.
     */
    var touchStartY = 0f
    var dragging = false
    /**
     * Pixels of downward drag needed to close. Both listeners use this value.
     */
    val dismissDistance = 300f
    var currentY = 0f
    /**
     * Only the handle listener uses this value. The sheet listener starts dragging on any downward
     * movement.
     */
    val dragThreshold = 30f

    var lastEventTime = 0L
    var lastY = 0f
    /**
     * Pixels per second, taken from the last two MOVE events of a handle drag. It stays 0 if no
     * MOVE came more than a millisecond after the previous one.
     */
    var velocity = 0f

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, or it has no effect.
        setStyle(STYLE_NO_TITLE, R.style.EasyToolSDK_CustomBottomSheetDialog)
    }

    /**
     * Hook for subclasses; by default the sheet shows an empty View under the handle. onCreateView
     * adds the returned view to the sheet, so it must not already have a parent.
     */
    open fun createContentView(inflater: LayoutInflater, parent: LinearLayout?): View {
        return View(requireContext())
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            isClickable = true
            isFocusable = true
            setOnClickListener {
                dismissSafely()
            }
        }

        sheet = LinearLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.easytool_sdk_bg_bottom_sheet)
            isClickable = true
            isFocusable = true
            elevation = 8f

            // consumir clics dentro del sheet
            setOnClickListener { }
        }

        // drag handle (top)
        val handleView = inflater.inflate(R.layout.easytool_sdk_bottom_sheet_handle, sheet, false)
        val indicator = handleView.findViewById<View>(R.id.handleIndicator)
        if (indicator != null) {
            // ajustar ancho del indicador
            val params = indicator.layoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.easytool_sdk_drag_handle_width)
            indicator.requestLayout()
        }

        // configurar toque del handle
        handleView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            // obtener el primer hijo del root
            val dragLayout = root?.getChildAt(0) as? ViewGroup
            // root's first child is the sheet added at the end of onCreateView, so handle drags
            // move the whole sheet. Without that child every event returns false.
            val handled = if (dragLayout != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // identificar el punto inicial del toque
                        touchStartY = event.rawY
                        // Resets the gesture state so values from an earlier drag do not count.
                        currentY = touchStartY
                        lastY = touchStartY
                        lastEventTime = System.currentTimeMillis()
                        dragging = false
                        velocity = 0f
                        
                        // evitar que el padre intercepte el toque
                        (dragLayout.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // calcular distancia y velocidad
                        val dy = event.rawY - touchStartY
                        currentY = event.rawY
                        val currentTime = System.currentTimeMillis()
                        val deltaTime = currentTime - lastEventTime
                        
                        // Skipping events in the same millisecond avoids dividing by zero.
                        // Example: 20 px in 10 ms gives 20 / 10 * 1000 = 2000 px/s.
                        if (deltaTime > 0) {
                            // calcular velocidad (píxeles por segundo)
                            velocity = ((currentY - lastY) / deltaTime * 1000)
                            lastY = currentY
                            lastEventTime = currentTime
                        }
                        
                        // activar modo de arrastre cuando se supera el umbral
                        if (dy > dragThreshold && !dragging) {
                            // Dragging starts only once the finger is more than 30 px below its
                            // start. Upward or smaller moves leave the sheet in place.
                            dragging = true
                            // evitar que el padre intercepte el toque
                            (dragLayout.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)
                        }

                        // aplicar transformación solo si estamos arrastrando y hay movimiento hacia abajo
                        if (dragging && dy > 0) {
                            // The sheet follows the finger at 70 %. Example: dy 100 moves it 70
                            // px, so it lags behind the finger.
                            dragLayout.translationY = dy * 0.7f
                        }

                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Uses the Y of the last MOVE, not of this UP event, so a tap with no MOVE
                        // gives dy 0.
                        val dy = currentY - touchStartY

                        // permitir de nuevo que el padre intercepte el toque
                        (dragLayout.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(false)

                        // Closes on distance over 300 px or on a recent speed over 800 px/s, but
                        // only if the net movement is downward. Example: dy 120 at 1200 px/s
                        // closes; dy 120 at 500 px/s springs back.
                        if (dragging) {
                            // verificar si debe cerrarse (por distancia o velocidad)
                            if ((dy > dismissDistance || velocity > 800f) && dy > 0) {
                                // Animar el sheet hacia abajo al cerrar
                                sheet?.let {
                                    val currentTransY = it.translationY
                                    // The sheet's full height moves it just below the bottom edge.
                                    // RefreshListener receives this fragment when the animation
                                    // ends.
                                    val targetTransY = it.height.toFloat()
                                    val animator = ObjectAnimator.ofFloat(it, "translationY", currentTransY, targetTransY).apply {
                                        duration = 250
                                        interpolator = AccelerateInterpolator()
                                        addListener(RefreshListener(this@BottomSheetFragment))
                                    }
                                    animator.start()
                                }
                            } else {
                                //no cerrar, volver a la posición original suavemente
                                val currentTransY = dragLayout.translationY
                                // Springs back to the resting offset of 0 over 150 ms.
                                val animator = ObjectAnimator.ofFloat(dragLayout, "translationY", currentTransY, 0f).apply {
                                    duration = 150
                                    interpolator = DecelerateInterpolator()
                                }
                                animator.start()
                            }
                        }
                        dragging = false
                        true
                    }
                    else -> false
                }
            } else false
            // al soltar o cancelar, restaurar el interceptor del parent
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Runs even when dragLayout was missing, so the parent always gets interception
                // back when the gesture ends.
                v.parent?.requestDisallowInterceptTouchEvent(false)
            }
            // False for other actions such as pointer events, so they go on to the next handler.
            handled
        }

        // The handle is added before the content, so it sits on top in the vertical layout.
        sheet?.addView(handleView)

        // crear y añadir contenido general
        val content = createContentView(inflater, sheet)
        sheet?.addView(content)

        root?.addView(sheet)

        // Must run after sheet is assigned, because the listener is attached through it. root is
        // non-null here because it was assigned above.
        attachSheetTouch()
        return root!!
    }

    /**
     * Handles touches that land on the sheet and that no child, such as the handle, consumes.
     * Unlike the handle, the sheet moves 1:1 with the finger, fades as it goes and closes on
     * distance alone.
     */
    fun attachSheetTouch() {
        sheet?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartY = event.rawY
                    dragging = false
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        // Measured from this UP event's own raw Y, not from the last MOVE.
                        val dy = event.rawY - touchStartY
                        if (dy > dismissDistance) {
                            // animar salida y cerrar
                            sheet?.let {
                                val start = it.translationY
                                val target = it.height.toFloat()
                                val anim = ObjectAnimator.ofFloat(it, "translationY", start, target).apply {
                                    duration = 250
                                    interpolator = AccelerateInterpolator()
                                    addListener(RefreshListener(this@BottomSheetFragment))
                                }
                                anim.start()
                            }
                        } else {
                            // Sino, volver a la posición original con animación suave
                            val start = v.translationY
                            // Returns to offset 0 over 200 ms while the parallel animation
                            // restores alpha to 1.
                            val animBack = ObjectAnimator.ofFloat(v, "translationY", start, 0f).apply {
                                duration = 200
                                interpolator = DecelerateInterpolator()
                            }
                            animBack.start()
                            // restaurar alpha
                            val a = ObjectAnimator.ofFloat(v, "alpha", v.alpha, 1f).apply { duration = 200 }
                            a.start()
                        }
                    }
                    dragging = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dy = event.rawY - touchStartY
                    // Upward moves are ignored, so the sheet keeps its last offset until the
                    // finger goes down again.
                    if (dy > 0) {
                        dragging = true
                        v.translationY = dy
                        // Fades from 1 toward a floor of 0.3. Example: dy 150 gives 1 - 150/600 =
                        // 0.75, and dy 420 or more gives 0.3.
                        val factor = (1f - (dy / (dismissDistance * 2))).coerceAtLeast(0.3f)
                        v.alpha = factor
                    }
                    true
                }

                else -> false
            }
        }
    }

    final override fun onStart() {
        super.onStart()
        val win = dialog?.window
        // Pins the dialog window to the bottom at full width, with its height set by the sheet.
        win?.setGravity(Gravity.BOTTOM)
        win?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // onStart runs each time the fragment becomes visible, so the slide-in plays again when it
        // returns.
        startEntryAnimation()
    }

    fun startEntryAnimation() {
        sheet?.let { v ->
            v.post {
                // Starts one full sheet height below its place and eases up to 0 over 300 ms.
                v.translationY = v.height.toFloat()
                val anim = ObjectAnimator.ofFloat(v, "translationY", v.translationY, 0f).apply {
                    duration = 300
                    interpolator = DecelerateInterpolator()
                }
                anim.start()
            }
        }
    }

    final override fun show(manager: FragmentManager, tag: String?) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            // Allowing state loss lets show run after the host has saved its state. Any exception
            // is ignored, so the caller gets no sign of failure.
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    fun dismissSafely() {
        try {
            // Dismisses only while the fragment is attached and its activity is neither finishing
            // nor destroyed. Otherwise it does nothing.
            if (isAdded && activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
                dismissAllowingStateLoss()
            }
        } catch (e: Exception) {
        }
    }
}
