/*
 * Keeps the app's module implementations in three separate maps, one each for display, control and
 * compute modules, all keyed by the module's typeId. buildModuleRegistry creates a registry and
 * registers every known module once, and callers then fetch a module by kind and typeId. Because
 * the maps are separate, one typeId can name a display, a control and a compute module at once
 * without clashing. Lookups only see what was registered before them.
 */
package se.bellelin.bredoren.moduleapi

import se.bellelin.bredoren.modules.compute.AverageComputeModule
import se.bellelin.bredoren.modules.compute.ThresholdAlertComputeModule
import se.bellelin.bredoren.modules.control.CoverControlModule
import se.bellelin.bredoren.modules.control.HeatingPlanControlModule
import se.bellelin.bredoren.modules.control.MowerControlModule
import se.bellelin.bredoren.modules.control.MultiSliderControlModule
import se.bellelin.bredoren.modules.control.NumberPickerControlModule
import se.bellelin.bredoren.modules.control.RoomClimateControlModule
import se.bellelin.bredoren.modules.control.RoomLightsControlModule
import se.bellelin.bredoren.modules.control.SliderControlModule
import se.bellelin.bredoren.modules.control.SwitchControlModule
import se.bellelin.bredoren.modules.display.AverageDisplayModule
import se.bellelin.bredoren.modules.display.CameraDisplayModule
import se.bellelin.bredoren.modules.display.ElectricityPriceDisplayModule
import se.bellelin.bredoren.modules.display.GaugeDisplayModule
import se.bellelin.bredoren.modules.display.HouseOverviewDisplayModule
import se.bellelin.bredoren.modules.display.LedIndicatorDisplayModule
import se.bellelin.bredoren.modules.display.TextValueDisplayModule
import se.bellelin.bredoren.modules.display.WeatherForecastDisplayModule
import se.bellelin.bredoren.modules.display.WeatherNowDisplayModule
import se.bellelin.bredoren.modules.display.WeatherRadarDisplayModule

/**
 * Every module implementation the app knows, keyed by [DashboardModuleType.typeId] within its
 * kind: a later registration of the same kind and typeId takes the earlier one's slot.
 */
class ModuleRegistry {
    /**
     * Each map is private and only changed through its matching register method, so a module lands
     * only in the map of the kind whose method was called.
     */
    private val displays = mutableMapOf<String, DisplayModule<*>>()
    private val controls = mutableMapOf<String, ControlModule<*>>()
    private val computes = mutableMapOf<String, ComputeModule<*>>()

    fun registerDisplay(module: DisplayModule<*>) { displays[module.typeId] = module }
    fun registerControl(module: ControlModule<*>) { controls[module.typeId] = module }
    fun registerCompute(module: ComputeModule<*>) { computes[module.typeId] = module }

    /**
     * Each lookup returns null when no module of that kind was registered under typeId, so callers
     * must handle an unknown or mistyped id.
     */
    fun displayModule(typeId: String): DisplayModule<*>? = displays[typeId]
    fun controlModule(typeId: String): ControlModule<*>? = controls[typeId]
    fun computeModule(typeId: String): ComputeModule<*>? = computes[typeId]
}

/**
 * Builds the registry holding all module implementations.
 */
fun buildModuleRegistry(): ModuleRegistry = ModuleRegistry().apply {
    // Display modules
    registerDisplay(TextValueDisplayModule())
    // Order within a kind only matters if two modules report the same typeId, because the later
    // call then replaces the earlier one.
    registerDisplay(GaugeDisplayModule())
    registerDisplay(LedIndicatorDisplayModule())
    registerDisplay(AverageDisplayModule())
    registerDisplay(WeatherNowDisplayModule())
    registerDisplay(WeatherForecastDisplayModule())
    registerDisplay(WeatherRadarDisplayModule())
    registerDisplay(CameraDisplayModule())
    registerDisplay(HouseOverviewDisplayModule())
    registerDisplay(ElectricityPriceDisplayModule())
    // Control modules
    registerControl(SwitchControlModule())
    registerControl(SliderControlModule())
    registerControl(MultiSliderControlModule())
    registerControl(NumberPickerControlModule())
    registerControl(RoomClimateControlModule())
    registerControl(RoomLightsControlModule())
    registerControl(CoverControlModule())
    registerControl(MowerControlModule())
    registerControl(HeatingPlanControlModule())
    // Compute modules
    registerCompute(ThresholdAlertComputeModule())
    // The compute map ends with these two entries and shares no storage with the display and
    // control maps.
    registerCompute(AverageComputeModule())
}
