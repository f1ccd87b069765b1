package se.bellelin.bredoren.modules.control

/** Kartans fokus: mittpunkt och spännvidd i meter. */
data class MapFrame(val center: LatLon, val spanMeters: Double)
