package se.bellelin.bredoren.modules.display

/** A radar frame: its timestamp and base64-encoded image. */
internal data class RadarFrame(val timeEpochSeconds: Long, val base64: String)
