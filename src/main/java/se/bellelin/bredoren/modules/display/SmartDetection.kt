package se.bellelin.bredoren.modules.display

/** A named detection and whether it is active. */
data class SmartDetection(
    val name: String,
    val active: Boolean,
)
