package se.bellelin.bredoren.modules.control

/** En geografisk punkt i grader. */
data class LatLon(val latitude: Double, val longitude: Double)
