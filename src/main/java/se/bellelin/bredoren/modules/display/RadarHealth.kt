package se.bellelin.bredoren.modules.display

private enum class RadarHealth { OK, STALE_SOURCE, NO_CONTACT, STALE_UNKNOWN }
