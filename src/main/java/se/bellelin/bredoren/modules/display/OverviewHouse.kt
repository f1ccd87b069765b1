package se.bellelin.bredoren.modules.display

/**
 * One house section of the overview.
 */
data class OverviewHouse(
    val label: String,
    val topics: List<String>,
    val tempField: String,
    val powerField: String,
    val glyph: HouseGlyph,
)
