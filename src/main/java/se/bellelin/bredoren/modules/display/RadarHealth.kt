/*
 * Four radar health states: OK, stale source, no contact, unknown staleness.
 */
package se.bellelin.bredoren.modules.display

internal enum class RadarHealth { OK, STALE_SOURCE, NO_CONTACT, STALE_UNKNOWN }
