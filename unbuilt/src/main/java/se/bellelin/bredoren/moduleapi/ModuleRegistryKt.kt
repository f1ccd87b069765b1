/*
 * Builds a ModuleRegistry by creating a fresh registry and registering a new instance of each
 * module inside apply, then returning that same registry: ten modules go through registerDisplay,
 * eight through registerControl and two through registerCompute. The JvmName annotation sets the
 * JVM class name that holds buildModuleRegistry to ModuleRegistryKt, which is the name Java
 * callers see. Each call constructs new module objects, so two registries built this way never
 * share module instances.
 */
@file:JvmName("ModuleRegistryKt")

package se.bellelin.bredoren.moduleapi

import se.bellelin.bredoren.modules.compute.AverageComputeModule
import se.bellelin.bredoren.modules.compute.ThresholdAlertComputeModule
import se.bellelin.bredoren.modules.control.CoverControlModule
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
 * Wires every module into a single registry. New modules go here.
 */
public fun buildModuleRegistry(): ModuleRegistry = ModuleRegistry().apply {
    // display
    registerDisplay(TextValueDisplayModule())
    // Display modules are the kind drawn through renderWithConfig from a JSON config and the
    // latest MqttMessage per topic, with no publish callback.
    registerDisplay(GaugeDisplayModule())
    registerDisplay(LedIndicatorDisplayModule())
    registerDisplay(AverageDisplayModule())
    registerDisplay(WeatherNowDisplayModule())
    registerDisplay(WeatherForecastDisplayModule())
    registerDisplay(WeatherRadarDisplayModule())
    registerDisplay(CameraDisplayModule())
    registerDisplay(HouseOverviewDisplayModule())
    registerDisplay(ElectricityPriceDisplayModule())

    // control
    registerControl(SwitchControlModule())
    // Control modules differ in that their Render also receives an onPublish callback taking
    // topic, payload, qos and retain.
    registerControl(SliderControlModule())
    registerControl(MultiSliderControlModule())
    registerControl(NumberPickerControlModule())
    registerControl(RoomClimateControlModule())
    registerControl(RoomLightsControlModule())
    registerControl(CoverControlModule())
    registerControl(MowerControlModule())

    // compute
    registerCompute(ThresholdAlertComputeModule())
    // Compute modules draw nothing; computeWithConfig turns their parsed config and input messages
    // into a ComputeResult.
    registerCompute(AverageComputeModule())
}
