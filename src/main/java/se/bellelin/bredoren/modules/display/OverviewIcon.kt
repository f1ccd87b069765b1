/*
 * Lists the four icon kinds available to the overview display.
 */
package se.bellelin.bredoren.modules.display

enum class OverviewIcon { WIND, RAIN, WATER, THERMOMETER }
