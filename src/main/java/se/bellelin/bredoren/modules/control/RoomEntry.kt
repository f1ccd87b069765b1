/*
 * Immutable value holding an id, a label and a topic, compared by value.
 */
package se.bellelin.bredoren.modules.control

data class RoomEntry(val id: String, val label: String, val topic: String)
