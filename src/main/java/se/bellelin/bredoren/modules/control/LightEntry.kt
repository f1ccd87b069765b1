package se.bellelin.bredoren.modules.control

/**
 * En ljus-entitet.
 *
 * [topic] är ämnet som ljuset styrs via. [dimmable] kan vara okänt (null).
 */
data class LightEntry(
    val id: String,
    val label: String,
    val topic: String,
    val dimmable: Boolean?,
)
