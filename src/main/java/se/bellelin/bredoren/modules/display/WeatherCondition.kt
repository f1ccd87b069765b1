package se.bellelin.bredoren.modules.display

/** The weather kinds [WeatherVisual] draws; [wsymb2Condition] maps SMHI symbol codes onto them. */
enum class WeatherCondition { SUNNY, PARTLY_CLOUDY, CLOUDY, FOG, RAIN, HEAVY_RAIN, THUNDER, SNOW }
