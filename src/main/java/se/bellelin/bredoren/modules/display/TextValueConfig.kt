package se.bellelin.bredoren.modules.display

/** A text value from a topic, optionally one field of it, with an optional label and age. */
data class TextValueConfig(
    val topic: String,
    val field: String?,
    val label: String?,
    val showAge: Boolean,
)
