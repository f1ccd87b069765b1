package se.bellelin.bredoren.moduleapi

interface DashboardModuleType {
    /** Unikt modul-id. */
    val typeId: String

    /**
     * Must agree with the module's interface: DISPLAY, CONTROL or COMPUTE.
     */
    val category: ModuleCategory

    /**
     * Visningsnamn för modultypen.
     */
    val displayName: String
}
