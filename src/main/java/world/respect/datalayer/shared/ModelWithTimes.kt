/*
 * Gives models a stored epoch-millisecond time and finds the newest one in a list.
 */
package world.respect.datalayer.shared

/** A model with its stored time in epoch milliseconds. */
interface ModelWithTimes {
    val stored: Long
}

/** The newest stored time, or null for an empty list. */
fun List<ModelWithTimes>.maxLastStoredOrNull() = maxOfOrNull { it.stored }
