package se.bellelin.bredoren.modules.control

import android.content.Context
import android.view.MotionEvent
import org.osmdroid.views.MapView

/** A MapView that renders but ignores every touch. */
internal class InertMapView(context: Context) : MapView(context) {
    /** The frame most recently applied to this view, if any. */
    var appliedFrame: MapFrame? = null

    /**
     * Both return false, so the map never handles touches and leaves every event unconsumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
