/*
 * Orders plans by ascending windowStart, and compareValues puts null values first.
 */
package xyz.ralbedex.wangji

class PlanWindowStartComparator : Comparator<Plan> {
    override fun compare(a: Plan, b: Plan): Int = compareValues(a.windowStart, b.windowStart)
}
