package se.bellelin.bredoren.modules.compute

/**
 * Parsed `compute.average` config. [topics] is an ordered list of numeric
 * topics whose values are averaged.
 *
 * Single-field mode: leave [field] null — each input's decoded value must
 * itself be a bare number.
 *
 * SenML mode: name one numeric [field] carried in each input's SenML object;
 * inputs without that field fall back to their decoded value.
 * The unit shown in the label is read from each input's SenML `u`; the
 * module-level [unit] here is only a hint used when no input carries one.
 *
 * [min]/[max], when both set, map the average onto a 0..1 fill fraction.
 * The average itself is also published to [outputTopic] as a SenML reading
 * with [retain] when an output topic is configured.
 */
data class AverageComputeConfig(
    val topics: List<String>,
    val field: String?,
    val unit: String?,
    val min: Double?,
    val max: Double?,
    val outputTopic: String?,
    val retain: Boolean,
)
