/*
 * Holds the parsed settings that the average tile reads when rendering.
 */
package se.bellelin.bredoren.modules.display

data class AverageConfig(
    val topics: List<String>,
    val label: String?,
    val unit: String?,
    val showAge: Boolean,
)
