package se.bellelin.bredoren.modules.control

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlin.math.abs
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay

/** Approximate length of one degree of latitude in meters. */
private const val METERS_PER_DEGREE_LAT = 111_320.0

/** Computes the frame to display: the configured center if set, otherwise a frame enclosing
 * all [points] with 25% margin, never smaller than [spanMeters]. Returns null when there is
 * neither a configured center nor any point. */
fun mapFrame(configCenter: LatLon?, spanMeters: Double, points: List<LatLon>): MapFrame? {
    // A configured center wins outright; points are ignored and spanMeters is used unchanged.
    if (configCenter != null) return MapFrame(configCenter, spanMeters)
    if (points.isEmpty()) return null
    // Midpoint of the extremes, not the mean, so clustered points don't pull the center.
    val lat = (points.minOf { it.latitude } + points.maxOf { it.latitude }) / 2.0
    val lng = (points.minOf { it.longitude } + points.maxOf { it.longitude }) / 2.0
    val center = LatLon(lat, lng)
    val latSpanM = (points.maxOf { it.latitude } - points.minOf { it.latitude }) * METERS_PER_DEGREE_LAT
    // East-west meters per degree shrink by cos(latitude) away from the equator.
    val lngSpanM = (points.maxOf { it.longitude } - points.minOf { it.longitude }) *
        METERS_PER_DEGREE_LAT * cosLat(center.latitude)
    // Example: at 60° latitude, 0.01° north-south and 0.02° east-west both span about 1113 m;
    // times 1.25 gives about 1392 m, kept unless spanMeters is larger.
    val envelope = maxOf(latSpanM, lngSpanM) * 1.25
    return MapFrame(center, maxOf(envelope, spanMeters))
}

/** Absolute cosine of the latitude, floored at 1e-6 so polar latitudes never divide by zero. */
private fun cosLat(latitude: Double): Double =
    Math.cos(Math.toRadians(latitude)).let { if (abs(it) < 1e-6) 1e-6 else abs(it) }

/** True when [other] differs from this frame by less than 10% of the span in center and span,
 * so an equivalent frame doesn't re-zoom the map. */
private fun MapFrame.isNearlySameAs(other: MapFrame): Boolean {
    // Tolerance is 10% of this frame's span: a 1000 m frame ignores shifts under 100 m.
    val tolerance = spanMeters * 0.1
    val latDeltaM = abs(other.center.latitude - center.latitude) * METERS_PER_DEGREE_LAT
    val lngDeltaM = abs(other.center.longitude - center.longitude) * METERS_PER_DEGREE_LAT * cosLat(center.latitude)
    return latDeltaM < tolerance && lngDeltaM < tolerance && abs(other.spanMeters - spanMeters) < tolerance
}

private fun MapFrame.boundingBox(): BoundingBox {
    val latHalfDeg = (spanMeters / 2) / METERS_PER_DEGREE_LAT
    // Example: a 1000 m span gives about 0.0045° of latitude each side, and about twice that in
    // longitude at 60°.
    val lngHalfDeg = (spanMeters / 2) / (METERS_PER_DEGREE_LAT * cosLat(center.latitude))
    return BoundingBox(
        center.latitude + latHalfDeg, center.longitude + lngHalfDeg,
        center.latitude - latHalfDeg, center.longitude - lngHalfDeg,
    )
}

/**
 * osmdroid map of OpenStreetMap raster tiles in an [AndroidView], showing the mower's
 * [position], its [trail] and [home] through a [MowerOverlay] styled from the theme colors.
 *
 * [frame] is only applied when it meaningfully differs from the frame this map last zoomed to.
 * If the view has not been laid out yet, the zoom waits for its first layout.
 */
@Composable
fun MowerMap(
    frame: MapFrame,
    position: LatLon?,
    trail: List<LatLon>,
    home: LatLon?,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context so the global osmdroid configuration is not redone on every recomposition.
    remember(context) { ensureOsmdroidConfigured(context) }
    val density = LocalDensity.current
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val style = MowerMarkerStyle(
        mower = MaterialTheme.colorScheme.primary.toArgb(),
        mowerHalo = MaterialTheme.colorScheme.onPrimary.toArgb(),
        trail = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f).toArgb(),
        home = MaterialTheme.colorScheme.tertiary.toArgb(),
    )
    val factory = remember(cornerRadiusPx) {
        { ctx: Context ->
            InertMapView(ctx).apply {
                // Rounded corners clipped to the given radius.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                    }
                }
                clipToOutline = true
                setTileSource(TileSourceFactory.MAPNIK)
                setUseDataConnection(true)
                isTilesScaledToDpi = true
                setMultiTouchControls(false)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                overlays.add(CopyrightOverlay(ctx))
                overlays.add(MowerOverlay(ctx.resources.displayMetrics.density))
            }
        }
    }
    val onRelease = remember { { view: InertMapView -> view.onDetach() } }
    AndroidView(
        factory = factory,
        modifier = modifier,
        onRelease = onRelease,
        update = { view ->
            view.overlays.filterIsInstance<MowerOverlay>().firstOrNull()?.update(position, trail, home, style)
            view.applyFrame(frame)
            view.invalidate()
        },
    )
}

private fun MapView.applyFrame(frame: MapFrame) {
    val inert = this as? InertMapView ?: return
    inert.appliedFrame?.let { if (it.isNearlySameAs(frame)) return }
    // Stored before zooming, so near-equal frames are skipped even while a zoom still waits for
    // layout.
    inert.appliedFrame = frame
    val box = frame.boundingBox()
    // A zero-sized view cannot fit the box, so the zoom is deferred to the first layout.
    if (inert.width == 0 || inert.height == 0) {
        addOnFirstLayoutListener { _, _, _, _, _ -> zoomToBoundingBox(box, false) }
    } else {
        zoomToBoundingBox(box, false)
    }
}

private fun ensureOsmdroidConfigured(context: Context) {
    val config = Configuration.getInstance()
    // Tile servers expect an identifying user agent; the package name distinguishes this app.
    config.userAgentValue = "Bredoren/5.9 (${context.packageName})"
    // Keep osmdroid's files and tile cache under the app's cache directory.
    val basePath = File(context.cacheDir, "osmdroid")
    config.osmdroidBasePath = basePath
    config.osmdroidTileCache = File(basePath, "tiles")
}
