package se.bellelin.bredoren.gateway

/**
 * Klassificering av systemets aktuella tillstånd.
 */
data class SystemVerdict(
    val health: SystemHealth,
    val headline: String,
    val details: List<String> = emptyList(),
)
