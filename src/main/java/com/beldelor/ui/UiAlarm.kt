package com.beldelor.ui

/** One alarm as the list shows it; mirrors data.Alarm field for field. */
data class UiAlarm(
    val hour: Int,                  // 0-23
    val minute: Int,                // 0-59
    val volume: Float,
    val enabled: Boolean
) {
    /** Minutes since midnight, the list's item key. */
    val minuteOfDay: Int get() = hour * 60 + minute
}
