/*
 * Ranks silence modes so the quieter of two can be chosen; on a tie the first is kept.
 */
package com.selvovex.hush.data.model

enum class RingerMode(val silencePriority: Int) {
    VIBRATE(1),
    DND(2),
    MUTE(3);

    companion object {
        fun moreSilent(first: RingerMode, second: RingerMode): RingerMode =
            if (first.silencePriority >= second.silencePriority) first else second
    }
}
