package se.bellelin.bredoren.dashboard

/** Display state contributed to the dashboard by a compute-module instance. */
data class ComputeDisplay(
    val value: String,
    val description: String? = null,
    /** Optional fill fraction for a bar. */
    val barFraction: Float? = null,
)
