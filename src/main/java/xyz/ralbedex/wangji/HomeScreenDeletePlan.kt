/*
 * A function object that passes its stored plan to the delete callback when it is called.
 */
package xyz.ralbedex.wangji

internal class HomeScreenDeletePlan(private val onDelete: (Plan) -> Unit, private val plan: Plan) : () -> Unit {
    override fun invoke() { onDelete(plan) }
}
