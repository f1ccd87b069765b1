package se.bellelin.bredoren.dashboard

import kotlinx.serialization.Serializable

/**
 * A node in the dashboard tree, with optional `summary` tiles, its own
 * `modules` and nested `children` pages.
 */
@Serializable
data class DashboardPage(
    val id: String,
    val title: String,
    val icon: String? = null,
    val summary: List<ModuleInstanceConfig> = emptyList(),
    val modules: List<ModuleInstanceConfig> = emptyList(),
    val children: List<DashboardPage> = emptyList(),
) {
    /** True when this page has something of its own to push to. */
    val hasDetail: Boolean get() = modules.isNotEmpty() || children.isNotEmpty()

    /** This page and all its descendants in pre-order. */
    val selfAndDescendants: List<DashboardPage>
        get() = listOf(this) + children.flatMap { it.selfAndDescendants }
}
