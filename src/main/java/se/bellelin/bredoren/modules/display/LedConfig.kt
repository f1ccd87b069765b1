/*
 * Pairs an LED's topic and optional label with its active value.
 */
package se.bellelin.bredoren.modules.display

data class LedConfig(val topic: String, val label: String?, val activeValue: String)
