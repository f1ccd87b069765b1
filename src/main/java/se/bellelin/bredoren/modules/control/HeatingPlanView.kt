/*
 * Immutable holder pairing a set of Long values with a nullable predicted minimum.
 */
package se.bellelin.bredoren.modules.control

data class HeatingPlanView(
    val heating: Set<Long>,
    val predictedMin: Double?,
)
