package se.bellelin.bredoren.dashboard

import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.DisplayModule

/** Resolved state for one module instance: a module plus its topics, compute, or an error. */
sealed class ModuleResolution {
    /**
     * Display and Control carry the resolved module together with the topics it uses.
     */
    data class Display(val module: DisplayModule<*>, val topics: List<String>) : ModuleResolution()
    data class Control(val module: ControlModule<*>, val topics: List<String>) : ModuleResolution()
    /**
     * Holds the reason resolution failed in place of a module.
     */
    data class Error(val message: String) : ModuleResolution()
    /**
     * Singleton with no fields.
     */
    data object Compute : ModuleResolution()
}
