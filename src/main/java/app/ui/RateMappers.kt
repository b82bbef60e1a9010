/*
 * Extension functions that copy the core Rate types into the rate picker's RateModel types, field
 * by field. toRateModel maps a rate's block chains and shortcuts through the other three mappers.
 */
package app.ui

import io.parking.core.data.rate.Rate
import ratepicker.RateModel

/**
 * The model's duration comes from the block's increment. Its type is the name of what type()
 * returns.
 */
fun Rate.Block.toBlockModel() = RateModel.BlockModel(
  name = this.name,
  label = this.label,
  parkingFee = this.parkingFee,
  startTime = this.startTime,
  duration = this.increment,
  type = this.type().name,
  endTime = this.endTime
)

/**
 * A null list stays null instead of becoming empty.
 */
fun Rate.BlockChain.toBlockChainModel() = RateModel.BlockChainModel(
    maxFare = this.maxFare,
    blocks = this.blocks.map { it.toBlockModel() },
    type = this.type
  )

/**
 * lastModified is the text form of createdAt. Null block chains or shortcuts stay null through
 * ?.map.
 */
fun Rate.toRateModel() = RateModel(
    blockChains = this.blockChains?.map { it.toBlockChainModel() },
    currency = this.currency,
    shortcuts = this.shortcuts?.map { it.toShortcutModel() },
    timeZone = this.timezone,
    isOpen = this.isOpen,
    lastModified = this.createdAt.toString(),
    maxDuration = this.maxDuration,
    minDuration = this.minDuration
  )

/**
 * displayName comes from label, and amount comes from parkingFee.
 */
fun Rate.Shortcut.toShortcutModel() = RateModel.ShortcutModel(
  description = this.description,
  displayName = this.label,
  name = name,
  amount = this.parkingFee,
  duration = this.duration
)
