package se.bellelin.bredoren.dashboard

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an empty JSON object still decodes.
 */
@Serializable
data class DashboardLayout(
    val title: String = "Dashboard",
    /** Optional page tree. */
    val pages: List<DashboardPage> = emptyList(),
    /** Legacy flat layout (no pages). Used when [pages] is empty. */
    val modules: List<ModuleInstanceConfig> = emptyList(),
    /** Optional shared gateway. */
    val gateway: GatewayConfig? = null,
) {
    /** The pages to render — the declared tree, or one "main" page synthesized from the flat list. */
    val effectivePages: List<DashboardPage>
        get() = pages.ifEmpty {
            // Non-empty pages hide the flat modules list entirely. If both are empty, this still
            // yields one empty "main" page.
            listOf(DashboardPage("main", title, modules = modules))
        }

    /** All configured module instances, across every page (self and inline descendants). */
    val allModules: List<ModuleInstanceConfig>
        get() = effectivePages
            .flatMap { it.selfAndDescendants }
            .flatMap { it.summary + it.modules }

    /** All module instances, deduplicated by id, keeping the first occurrence. */
    val computeInstances: List<ModuleInstanceConfig>
        get() = allModules.distinctBy { it.id }
}
