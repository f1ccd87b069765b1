/*
 * Two glyph choices, house or cottage, with no further data attached.
 */
package se.bellelin.bredoren.modules.display

enum class HouseGlyph { HOUSE, COTTAGE }
