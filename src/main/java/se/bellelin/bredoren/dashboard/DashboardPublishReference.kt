package se.bellelin.bredoren.dashboard

/**
 * Adapts [DashboardViewModel.publish] to a 4-arg function of
 * topic, payload, qos and retain flag.
 */
internal class DashboardPublishReference(
    private val vm: DashboardViewModel,
) : (String, ByteArray, Int, Boolean) -> Unit {
    /**
     * Arguments pass straight through in the same order, so callers typed as a plain four-argument
     * function reach publish without knowing the view model.
     */
    override fun invoke(topic: String, payload: ByteArray, qos: Int, retained: Boolean) {
        vm.publish(topic, payload, qos, retained)
    }
}
