// Stand-in for the rate-picker library (not served by any registry): the rate it is given and the
// increments it steps through.
package ratepicker

import kotlin.math.min

/** A rate: the picker steps through the first block chain (time-of-day windows are the quote's). */
data class RateModel(
    val blockChains: List<BlockChainModel>?,
    val currency: String?,
    val shortcuts: List<ShortcutModel>?,
    val timeZone: String?,
    val isOpen: Boolean,
    val lastModified: String?,
    val maxDuration: Long,
    val minDuration: Long
) {
    /** [duration] minutes for [parkingFee] each time the block is used. */
    data class BlockModel(
        val name: String?,
        val label: String?,
        val parkingFee: Float,
        val startTime: String?,
        val duration: Int,
        val type: String?,
        val endTime: String?
    )

    /** Blocks used in turn, the last one repeating; the fee stops at [maxFare] when it is above 0. */
    data class BlockChainModel(val maxFare: Float?, val blocks: List<BlockModel>, val type: String?)

    data class ShortcutModel(val description: String?, val displayName: String?, val name: String?, val amount: Float, val duration: Long)

    /** A shortcut whose duration the picker has stepped onto. */
    data class ShortcutData(val shortcut: ShortcutModel, val increment: Increment)

    /** The picker's stops: none (0 minutes), then one per block used, from minDuration up to maxDuration. */
    fun increments(): List<Increment> {
        val result = mutableListOf(Increment(0, 0, 0f, isOpen, emptyList()))
        val chain = blockChains?.firstOrNull() ?: return result
        val blocks = chain.blocks.filter { it.duration > 0 }
        val limit = if (maxDuration > 0) maxDuration else 24 * 60L
        var minutes = 0L
        var fee = 0f
        var i = 0
        while (blocks.isNotEmpty()) {
            val block = blocks[min(i++, blocks.size - 1)]
            minutes += block.duration
            fee += block.parkingFee
            if (chain.maxFare != null && chain.maxFare > 0) fee = min(fee, chain.maxFare)
            if (minutes > limit) break
            if (minutes < minDuration) continue
            val matching = shortcuts.orEmpty().filter { it.duration == minutes }
            result += Increment(minutes - result.last().duration, minutes, fee, isOpen, matching)
        }
        return result
    }
}

/** One stop of the picker: [duration] minutes in all, [step] more than the stop before, for [fee]. */
data class Increment(
    val step: Long,
    val duration: Long,
    val fee: Float,
    val isAvailable: Boolean,
    val matchingShortcuts: List<RateModel.ShortcutModel>
) {
    /** Older names of [duration] and [fee]. */
    val minutes: Long get() = duration
    val parkingFee: Float get() = fee
}

/** What the picker shows: the rate and the selected stop (null: none yet). */
data class RateState(val rateModel: RateModel, val selected: Increment?)

enum class LogLevel { NONE, VERBOSE }

/** Events of the older RatePicker API. */
object ShortcutEvents {
    data class Shortcut(val shortcut: RateModel.ShortcutModel, val increment: Increment)
}
