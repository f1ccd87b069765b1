package se.bellelin.bredoren.modules.control

/** Stil för klipparens markörer på kartan. */

internal data class MowerMarkerStyle(
    val mower: Int,      // Huvudfärg för mowermarkering.
    val mowerHalo: Int,  // Halo runt robotens ikon.
    val trail: Int,      // Spåret.
    val home: Int,       // Hemmarkering.
)
