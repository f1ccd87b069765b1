/*
 * Holds optional build metadata for the gateway, with no field required.
 */
package se.bellelin.bredoren.gateway

data class GatewayVersion(
    val version: String?,
    val commit: String?,
    val buildTime: String?,
    val go: String?,
    val platform: String?,
) {
    /**
     * True only when every field is null or whitespace-only.
     */
    val isEmpty: Boolean get() = listOf(version, commit, buildTime, go, platform).all { it.isNullOrBlank() }
}
