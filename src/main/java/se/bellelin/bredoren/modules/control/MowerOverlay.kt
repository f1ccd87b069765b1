/*
 * Draws the mower's trail, its home marker and its current position on an osmdroid map. `update`
 * replaces all four pieces of state at once, and `draw` later projects each stored coordinate to
 * screen pixels and paints them. The trail is drawn first, then the house, then the mower, so the
 * mower always sits on top. Nothing is drawn until `update` has supplied a style.
 */
package se.bellelin.bredoren.modules.control

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * osmdroid-[Overlay] som ritar gräsklipparens spår, hemposition och aktuella position.
 */
internal class MowerOverlay(density: Float) : Overlay() {

    /**
     * The nullable state stays unset until `update` runs, and each call overwrites it whole.
     */
    private var position: LatLon? = null
    private var trail: List<LatLon> = emptyList()
    private var home: LatLon? = null
    private var style: MowerMarkerStyle? = null

    /**
     * Sizes are in pixels scaled by display density; for example, a density of 2 gives a 12 px
     * dot, an 18 px halo and a 14 px house.
     */
    private val dotRadius = 6f * density
    private val haloRadius = 9f * density
    private val homeSize = 7f * density

    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    fun update(position: LatLon?, trail: List<LatLon>, home: LatLon?, style: MowerMarkerStyle) {
        this.position = position
        this.trail = trail
        this.home = home
        this.style = style
    }

    override fun draw(canvas: Canvas, projection: Projection) {
        val style = style ?: return
        // One `Point` is reused for every projection, so each result must be read before the next
        // `project` call overwrites it.
        val pt = Point()

        // A single point cannot form a line, so the trail needs at least two points.
        if (trail.size >= 2) {
            val path = Path()
            trail.forEachIndexed { i, point ->
                val px = project(projection, pt, point)
                // The first point starts the polyline and each later point extends it.
                if (i == 0) path.moveTo(px.x.toFloat(), px.y.toFloat())
                else path.lineTo(px.x.toFloat(), px.y.toFloat())
            }
            trailPaint.color = style.trail
            canvas.drawPath(path, trailPaint)
        }
        home?.let { h ->
            val px = project(projection, pt, h)
            fillPaint.color = style.home
            canvas.drawPath(housePath(px.x.toFloat(), px.y.toFloat()), fillPaint)
        }

        // The larger halo is painted first so that the smaller dot sits centred on top of it.
        position?.let { p ->
            val px = project(projection, pt, p)
            fillPaint.color = style.mowerHalo
            canvas.drawCircle(px.x.toFloat(), px.y.toFloat(), haloRadius, fillPaint)
            fillPaint.color = style.mower
            canvas.drawCircle(px.x.toFloat(), px.y.toFloat(), dotRadius, fillPaint)
        }
    }

    /**
     * `toPixels` writes the screen coordinates into `point` and returns that same object.
     */
    private fun project(projection: Projection, point: Point, latLon: LatLon): Point =
        projection.toPixels(GeoPoint(latLon.latitude, latLon.longitude), point)

    /** Liten hus-silhuett: triangelt tak på rektangulär kropp. */
    private fun housePath(cx: Float, cy: Float): Path {
        // The roof apex is at cy - s, the eaves at cy - half + 1 stick out a fixed 2 px beyond the
        // walls, and the floor is at cy + half. For example, with s = 14 at (0,0), the apex is at
        // (0,-14), the eaves span x ±9 at y -6, and the body spans x ±7 down to y 7. The 2 and 1
        // offsets are not scaled by density.
        val s = homeSize
        val half = s / 2f
        return Path().apply {
            moveTo(cx, cy - s)
            lineTo(cx + half + 2f, cy - half + 1f)
            lineTo(cx + half, cy - half + 1f)
            lineTo(cx + half, cy + half)
            lineTo(cx - half, cy + half)
            lineTo(cx - half, cy - half + 1f)
            lineTo(cx - half - 2f, cy - half + 1f)
            close()
        }
    }
}
