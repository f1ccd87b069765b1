package se.bellelin.bredoren.modules.display

/** An additional reading shown alongside the primary value. */
data class ExtraReading(val label: String, val topic: String)
