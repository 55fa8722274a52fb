/*
 * Serializable alarm time with volume and enabled flag, ordered by time of day.
 */
package com.beldelor.data

import kotlinx.serialization.Serializable

@Serializable
data class Alarm(
    val hour: Int,                  // 0-23
    val minute: Int,                // 0-59
    val volume: Float = 1.0f,
    val enabled: Boolean = true
) : Comparable<Alarm> {

    /** Minuti dalla mezzanotte — usato per ordinare */
    val minuteOfDay: Int get() = hour * 60 + minute

    /**
     * Ordering ignores volume and enabled, so 07:30 sorts before 08:00 whatever their flags.
     */
    override fun compareTo(other: Alarm) = minuteOfDay.compareTo(other.minuteOfDay)
}
