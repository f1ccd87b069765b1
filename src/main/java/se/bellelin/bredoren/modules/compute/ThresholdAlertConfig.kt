package se.bellelin.bredoren.modules.compute

/** Parsed `compute.thresholdAlert` config: value-above-[threshold] on [inputTopic]. */
data class ThresholdAlertConfig(
    val inputTopic: String,
    val alertTopic: String?,
    val threshold: Double,
)
