package se.bellelin.bredoren.moduleapi

/**
 * Resultat från ett ComputeModule.compute-anrop.
 */
data class ComputeResult(
    /** Text att visa, om satt. */
    val displayValue: String? = null,

    /** Beskrivande text, om satt. */
    val description: String? = null,

    /** Publicerings-begäran, om satt. */
    val publish: PublishRequest? = null,

    /**
     * Andel 0..1 att rita som stapel. Null = ingen stapel.
     */
    val barFraction: Float? = null,
)
