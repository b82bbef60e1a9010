package io.parking.core.data.session

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.OffsetDateTimeAdapter
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * A parking session: where, for which vehicle or space, from when to when, and how it was paid
 * (card, wallet or a third party such as Google Pay). Each purchase, the start and every
 * extension, is one transaction.
 */
data class Session(
    @SerializedName("id") val id: Long,
    @SerializedName("zone") val zone: Zone,
    @SerializedName("vehicle") val vehicle: Vehicle?,
    @SerializedName("space") val space: Space?,
    @SerializedName("start_time") @JsonAdapter(OffsetDateTimeAdapter::class) val startTime: OffsetDateTime,
    @SerializedName("end_time") @JsonAdapter(OffsetDateTimeAdapter::class) val endTime: OffsetDateTime,
    @SerializedName("purchased_end_time") @JsonAdapter(OffsetDateTimeAdapter::class) val purchasedEndTime: OffsetDateTime?,
    @SerializedName("transactions") val transactions: List<Transaction>?,
    @SerializedName("card") val card: Card?,
    @SerializedName("wallet") val wallet: Wallet?,
    @SerializedName("third_party") val thirdParty: String?
) {
    data class Transaction(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("total") val total: Float
    )
}
