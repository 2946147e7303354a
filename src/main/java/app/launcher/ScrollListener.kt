package app.launcher

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import j1.d0_2

class ScrollListener(kind: Int, private val target: Any) : d0_2() {
    private val kind: Int

    init {
        this.kind = kind
    }

    override fun a(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            0 -> {
                // Hide keyboard when scrolling recycler view.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (target as SelectAppDrawerActivity).run {
                        val inputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(
                            (currentFocus ?: View(this)).windowToken, 0
                        )
                    }
                }
            }
            else -> {}
        }
    }

    override fun b(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (kind) {
            1 -> {
                val xOffset = recyclerView.computeHorizontalScrollOffset()
                val yOffset = recyclerView.computeVerticalScrollOffset()
                val scroller = target as j1.u_2
                val verticalRange = scroller.s.computeVerticalScrollRange()
                val viewHeight = scroller.r
                val minimumRange = scroller.a
                scroller.t = verticalRange - viewHeight > 0 && viewHeight >= minimumRange
                val horizontalRange = scroller.s.computeHorizontalScrollRange()
                val viewWidth = scroller.q
                val horizontalNeeded = horizontalRange - viewWidth > 0 && viewWidth >= minimumRange
                scroller.u = horizontalNeeded
                val verticalNeeded = scroller.t
                if (!verticalNeeded && !horizontalNeeded) {
                    if (scroller.v != 0) {
                        scroller.l(0)
                    }
                } else {
                    // Update thumb positions and sizes for the visible scrollbars
                    if (verticalNeeded) {
                        val height = viewHeight.toFloat()
                        scroller.l = ((height / 2.0f + yOffset) * height / verticalRange).toInt()
                        scroller.k = minOf(viewHeight, viewHeight * viewHeight / verticalRange)
                    }
                    if (scroller.u) {
                        val width = viewWidth.toFloat()
                        scroller.o = ((width / 2.0f + xOffset) * width / horizontalRange).toInt()
                        scroller.n = minOf(viewWidth, viewWidth * viewWidth / horizontalRange)
                    }
                    val state = scroller.v
                    if (state == 0 || state == 1) {
                        scroller.l(1)
                    }
                }
            }
        }
    }
}
