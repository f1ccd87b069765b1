/*
 * Lists five price levels, each pairing a wire string with a Swedish label.
 */
package se.bellelin.bredoren.modules.display

enum class PriceLevel(
    val wire: String,
    val swedish: String,
) {
    /**
     * Each wire value equals its constant's name.
     */
    VERY_CHEAP("VERY_CHEAP", "mycket billigt"),
    CHEAP("CHEAP", "billigt"),
    NORMAL("NORMAL", "normalt"),
    EXPENSIVE("EXPENSIVE", "dyrt"),
    VERY_EXPENSIVE("VERY_EXPENSIVE", "mycket dyrt"),
}
