/*
 * A function object that passes its stored plan to the open callback when it is called.
 */
package xyz.ralbedex.wangji

internal class HomeScreenOpenPlan(private val onOpen: (Plan) -> Unit, private val plan: Plan) : () -> Unit {
    override fun invoke() { onOpen(plan) }
}
