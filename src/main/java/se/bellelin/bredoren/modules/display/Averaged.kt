package se.bellelin.bredoren.modules.display

/** Result of an average — the mean value, its unit, and how many of the
 *  sources ([of]) actually fed it ([contributing]). */
data class Averaged(val value: Double, val unit: String?, val contributing: Int, val of: Int)
