package se.bellelin.bredoren.moduleapi

/**
 * Modulkategori: visning, kontroll eller beräkning.
 */
enum class ModuleCategory { DISPLAY, CONTROL, COMPUTE }
