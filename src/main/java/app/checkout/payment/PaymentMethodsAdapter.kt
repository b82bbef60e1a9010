/*
 * Builds the checkout list of payment methods for a RecyclerView and turns taps on its rows into
 * DisplayItem events. Setting wallets, cards or payPalEnabled calls rebuildItems, which filters
 * them against acceptedTypes and walletIds and passes the flat list to submitItems. DIFF_CALLBACK
 * decides which rows changed. Each row's view type is the ordinal of its DisplayItemType:
 * onCreateViewHolder maps that number to a layout and holder, and onBindViewHolder uses it to cast
 * the item data. The holders other than TitleViewHolder are inner classes, so their click handlers
 * can reach the adapter's itemsSubject through getListener.
 */
package app.checkout.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.checkout.payment.PaymentMethodsAdapter.DisplayItem
import app.checkout.payment.PaymentMethodsAdapter.DisplayItem.DisplayItemType
import app.payments.getBrand
import app.styleable.ViewIds
import app.ui.DiffListAdapter
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R
import extensions.dim
import extensions.undim
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.WalletFlagsOrder
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.AlphaButton
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.Locale

class PaymentMethodsAdapter(
    private val context: Context
) : DiffListAdapter<DisplayItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Lowercase type names that a card, PayPal or Google Pay must match. If null, no card counts
     * as accepted or unaccepted, and PayPal and Google Pay stay hidden. Setting it does not
     * rebuild the list, so set it before wallets, cards or payPalEnabled.
     */
    var acceptedTypes: List<String>? = null
    /**
     * IDs of the wallets to show. Setting it alone does not rebuild the items, and null or an
     * empty list hides the whole wallet section.
     */
    var walletIds: List<Long>? = null
    var zone: Zone? = null
        set(value) {
            field = value
            // Rebinds every visible row with the current items and does not call rebuildItems.
            notifyDataSetChanged()
        }
    var payPalEnabled = false
        set(value) {
            field = value
            // The PayPal row needs both this flag and "paypal" in acceptedTypes.
            rebuildItems()
        }
    /**
     * Wallet flags read by index, using WalletFlagsOrder ordinals. WalletViewHolder.bind reads
     * them with getOrNull, so an index past the end counts as absent. They are read only at bind
     * time, so a change shows on a row the next time it is bound.
     */
    var list: List<Boolean>? = null
    var wallets: List<Wallet> = arrayListOf()
        set(value) {
            field = value
            rebuildItems()
        }

    var cards: List<Card> = emptyList()
        set(value) {
            field = value
            rebuildItems()
        }

    /**
     * Recomputed on every read, keeping the order of cards. The card type is lowercased with the
     * default locale before the lookup. For example, with acceptedTypes ["abc"], a card of type
     * "ABC" is kept here and a card of type "XYZ" goes to unacceptedCards.
     */
    val acceptedCards: List<Card>
        get() {
            val accepted = arrayListOf<Card>()
            cards.forEach {
                if (acceptedTypes?.contains(it.type.lowercase(Locale.getDefault())) == true) {
                    accepted.add(it)
                }
            }
            return accepted
        }
    val unacceptedCards: List<Card>
        get() {
            val unaccepted = arrayListOf<Card>()
            cards.forEach {
                // The comparison is with false, so a null acceptedTypes leaves the card out of
                // both lists. When acceptedTypes is non-null, every card lands in exactly one of
                // the two lists.
                if (acceptedTypes?.contains(it.type.lowercase(Locale.getDefault())) == false) {
                    unaccepted.add(it)
                }
            }
            return unaccepted
        }
    /**
     * Keeps the order of wallets, not the order of walletIds. A wallet whose id appears twice in
     * walletIds is still added once.
     */
    val selectedWallets: List<Wallet>
        get() {
            val selectedWallets = arrayListOf<Wallet>()
            wallets.forEach {
                if (walletIds?.contains(it.id) == true) {
                    selectedWallets.add(it)
                }
            }
            return selectedWallets
        }
    val isPayPalAccepted: Boolean
        get() = acceptedTypes?.contains("paypal") ?: false
    /**
     * Matches the enum name lowercased, which is "googlepay".
     */
    val isGooglePayAccepted: Boolean
        get() = acceptedTypes?.contains(PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.getDefault()))
            ?: false


    /**
     * The ordinal is the view type that onCreateViewHolder and onBindViewHolder compare against.
     * Both sides read ordinals, so they stay in step if the enum is reordered.
     */
    override fun getItemViewType(position: Int) = getItem(position).type.ordinal

    /**
     * Sections always come in this order: wallets, accepted cards, PayPal, Google Pay,
     * not-accepted cards, each under its own TITLE row. For example, two selected wallets, one
     * accepted card and nothing else give TITLE, WALLET, WALLET, TITLE, CARD.
     */
    private fun rebuildItems() {
        val items = ArrayList<DisplayItem>()
        // selectedWallets, acceptedCards and unacceptedCards are getters that refilter on every
        // access, so each section filters its source twice.
        if (selectedWallets.isNotEmpty()) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE, context.resources.getString(R.string.my_wallets)
                )
            )
            selectedWallets.forEach {
                items.add(DisplayItem(DisplayItemType.WALLET, it))
            }
        }
        if (acceptedCards.isNotEmpty()) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE, context.resources.getString(R.string.my_credit_cards)
                )
            )
            for (card in acceptedCards) {
                items.add(DisplayItem(DisplayItemType.CARD, card))
            }
        }
        if (isPayPalAccepted && payPalEnabled) {
            // This title is a fixed literal, while the other titles come from string resources.
            items.add(DisplayItem(DisplayItemType.TITLE, "PayPal"))
            items.add(DisplayItem(DisplayItemType.PAYPAL, null))
        }
        if (isGooglePayAccepted) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE, context.resources.getString(R.string.google_pay)
                )
            )
            items.add(DisplayItem(DisplayItemType.GOOGLEPAY, null))
        }
        if (unacceptedCards.isNotEmpty()) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE, context.resources.getString(R.string.not_accepted)
                )
            )
            for (card in unacceptedCards) {
                items.add(DisplayItem(DisplayItemType.CARD, card))
            }

        }

        // Replaces the whole list each time, so the lists are rebuilt from scratch on every call.
        submitItems(items)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // PAYPAL and GOOGLEPAY items have no branch here, so their rows keep the layout as
        // inflated.
        when (getItemViewType(position)) {
            DisplayItemType.TITLE.ordinal -> (holder as TitleViewHolder).bind(item.data as String)
            DisplayItemType.WALLET.ordinal -> {
                val wallet = item.data as Wallet
                (holder as WalletViewHolder).bind(wallet, context)
            }
            DisplayItemType.CARD.ordinal -> {
                val card = item.data as Card
                (holder as CardViewHolder).bind(
                    card,
                    context,
                    !unacceptedCards.contains(card)
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder =
            when (viewType) {
                DisplayItemType.TITLE.ordinal -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_list_header, parent,
                        false
                    )
                    TitleViewHolder(view)
                }
                DisplayItemType.CARD.ordinal -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_payment_list_row, parent,
                        false
                    )
                    CardViewHolder(view)
                }
                DisplayItemType.PAYPAL.ordinal -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_paypal_list_row, parent,
                        false
                    )
                    PayPalViewHolder(view)
                }
                DisplayItemType.GOOGLEPAY.ordinal -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_google_list_row, parent,
                        false
                    )
                    GooglePayViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_wallet_list_row, parent,
                        false
                    )
                    WalletViewHolder(view)
                }
            }
        return holder
    }

    /**
     * Every holder emits to the adapter's single itemsSubject.
     */
    private fun getListener(adapter: PaymentMethodsAdapter) = adapter.itemsSubject

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: String) {
            itemView.findViewById<TextView>(ViewIds.headerTitle).text = title
        }
    }

    inner class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned in bind; the click handlers read it for the event they emit.
         */
        private lateinit var wallet: Wallet
        /**
         * Set by showFundingError and cleared on every bind. A click sends it as
         * DisplayItem.error, so subscribers can tell an erroring wallet from a usable one.
         */
        private var fundingError: FundingError? = null

        init {
            itemView.setOnClickListener {
                onItemClick(this, getListener(this@PaymentMethodsAdapter), it)
            }
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).setOnClickListener {
                onButtonClick(this, getListener(this@PaymentMethodsAdapter), it)
            }
        }

        private fun onItemClick(
            holder: WalletViewHolder,
            listener: PublishSubject<DisplayItem>,
            view: View
        ) {
            // Row taps and action-button taps emit identical events, so subscribers cannot tell
            // from the item which one was tapped.
            val fundingError = holder.fundingError
            if (fundingError != null) {
                listener.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet, fundingError))
            } else {
                listener.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
            }
        }

        private fun onButtonClick(
            holder: WalletViewHolder,
            listener: PublishSubject<DisplayItem>,
            view: View
        ) {
            val fundingError = holder.fundingError
            if (fundingError != null) {
                listener.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet, fundingError))
            } else {
                listener.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
            }
        }

        /**
         * Hides the balance and shows the action button and message. A later call in the same bind
         * overwrites both the stored error and the text, so the last check that fires wins.
         */
        private fun showFundingError(error: FundingError) {
            fundingError = error
            itemView.findViewById<TextView>(ViewIds.balanceText).visibility = View.GONE
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.errorText).text =
                when (error) {
                    FundingError.EXPIRED_FUNDING_SOURCE -> itemView.resources.getString(R.string.funding_source_expired)
                    FundingError.UNSELECTED_FUNDING_SOURCE -> itemView.resources.getString(R.string.no_funding_source)
                    FundingError.UNSELECTED_RELOAD_AMOUNT -> itemView.resources.getString(R.string.select_reload_amount)
                }

        }

        fun bind(wallet: Wallet, context: Context) {
            this.wallet = wallet
            // Holders are recycled, so every bind first resets the error, balance, button and
            // error visibility before any error is applied.
            fundingError = null
            itemView.findViewById<TextView>(ViewIds.balanceText).visibility = View.VISIBLE
            itemView.findViewById<AlphaButton>(ViewIds.walletActionButton).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.errorText).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.walletName).text = wallet.offer.name
            itemView.findViewById<TextView>(ViewIds.balanceText).text =
                context.resources.getString(
                    R.string.wallet_balance,
                    CurrencyFormatter.format(
                        wallet.balance, wallet.offer.currency, context
                    )
                )
            // The expired-card check runs before the flag checks, so either flag error below
            // replaces it.
            wallet.card?.let {
                if (it.isExpired()) {
                    showFundingError(FundingError.EXPIRED_FUNDING_SOURCE)
                }
            }
            // For example, with RECHARGE_REQUIRED true and AUTO_RECHARGE_ENABLED false or missing,
            // the row shows the reload-amount error even when the wallet's card is expired.
            list?.let { flagsList ->
                if (flagsList.getOrNull(
                        WalletFlagsOrder.RECHARGE_REQUIRED.ordinal
                    ) == true &&
                    flagsList.getOrNull(
                        WalletFlagsOrder.AUTO_RECHARGE_ENABLED.ordinal
                    ) != true
                ) {
                    showFundingError(FundingError.UNSELECTED_RELOAD_AMOUNT)
                } else if (flagsList.getOrNull(
                        WalletFlagsOrder.HAS_FUNDING_SOURCE.ordinal
                    ) == false && wallet.card == null
                ) {
                    showFundingError(FundingError.UNSELECTED_FUNDING_SOURCE)
                }
            }
        }
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned in bind and sent unchanged by both click handlers.
         */
        private lateinit var card: Card

        init {
            itemView.setOnClickListener {
                onItemClick(this, getListener(this@PaymentMethodsAdapter), it)
            }
            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener {
                onButtonClick(this, getListener(this@PaymentMethodsAdapter), it)
            }
        }

        private fun onItemClick(
            holder: CardViewHolder,
            listener: PublishSubject<DisplayItem>,
            view: View
        ) {
            listener.onNext(DisplayItem(DisplayItemType.CARD, holder.card))
        }

        private fun onButtonClick(
            holder: CardViewHolder,
            listener: PublishSubject<DisplayItem>,
            view: View
        ) {
            listener.onNext(DisplayItem(DisplayItemType.CARD, holder.card))

        }

        /**
         * enable is false for rows in the not-accepted section. Every branch sets the
         * clickability, text colour and both visibilities, because holders are reused.
         */
        fun bind(card: Card, context: Context, enable: Boolean) {
            val brand =
                getBrand(card)
            itemView.findViewById<TextView>(ViewIds.cardName).text =
                "${card.name ?: context.getString(brand.displayName)} - ${card.tail}"
            itemView.findViewById<ImageView>(ViewIds.cardImage)
                .setImageDrawable(ContextCompat.getDrawable(context, brand.icon))
            this.card = card
            if (enable) {
                undim(itemView.findViewById(ViewIds.cardImage))
                itemView.findViewById<TextView>(ViewIds.cardName)
                    .setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.textColor
                        )
                    )
                itemView.isClickable = true
                // The expired label and action button appear only on accepted cards.
                if (card.isExpired()) {
                    itemView.findViewById<TextView>(ViewIds.expiredLabel).visibility = View.VISIBLE
                    itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(ViewIds.expiredLabel).visibility = View.GONE
                    itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.GONE
                }
            } else {
                // bind runs after the click listener set clickable in init, so this false holds
                // until the next bind, and taps on the row emit nothing.
                itemView.isClickable = false
                // The enabled branch calls undim, so a reused holder does not keep this dimming.
                dim(itemView.findViewById(ViewIds.cardImage), 0.5f)
                itemView.findViewById<TextView>(ViewIds.cardName)
                    .setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.onPrimaryVariant
                        )
                    )
                itemView.findViewById<TextView>(ViewIds.expiredLabel).visibility = View.GONE
                itemView.findViewById<AlphaButton>(ViewIds.actionButton).visibility = View.GONE
            }

        }

    }

    inner class PayPalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                onItemClick(getListener(this@PaymentMethodsAdapter), it)
            }
            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener {
                onButtonClick(getListener(this@PaymentMethodsAdapter), it)
            }
        }

        private fun onItemClick(listener: PublishSubject<DisplayItem>, view: View) {
            // PayPal and Google Pay events carry no data, only their type.
            listener.onNext(DisplayItem(DisplayItemType.PAYPAL, null))
        }

        private fun onButtonClick(listener: PublishSubject<DisplayItem>, view: View) {
            listener.onNext(DisplayItem(DisplayItemType.PAYPAL, null))

        }

    }

    inner class GooglePayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                onItemClick(getListener(this@PaymentMethodsAdapter), it)
            }
            itemView.findViewById<AlphaButton>(ViewIds.actionButton).setOnClickListener {
                onButtonClick(getListener(this@PaymentMethodsAdapter), it)
            }
        }

        private fun onItemClick(listener: PublishSubject<DisplayItem>, view: View) {
            listener.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, null))
        }

        private fun onButtonClick(listener: PublishSubject<DisplayItem>, view: View) {
            listener.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, null))

        }

    }

    companion object {
        /**
         * Both callbacks use data-class equality over type, data and error. Any change in a row's
         * data therefore counts as a different item, and DiffUtil removes and inserts the row
         * instead of updating it in place.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DisplayItem>() {
            override fun areItemsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * error is filled only by wallet clicks, with a FundingError. Items built by rebuildItems
     * leave it null, so DIFF_CALLBACK compares only type and data for them.
     */
    data class DisplayItem(
        var type: DisplayItemType,
        var data: Any?,
        var error: Any? = null
    ) {
        enum class DisplayItemType {
            WALLET,
            TITLE,
            CARD,
            PAYPAL,
            GOOGLEPAY
        }

    }

    /**
     * Chosen in WalletViewHolder.bind, where the reload-amount and missing-funding-source checks
     * run after the expired-card check and take precedence over it.
     */
    enum class FundingError {
        UNSELECTED_FUNDING_SOURCE,
        UNSELECTED_RELOAD_AMOUNT,
        EXPIRED_FUNDING_SOURCE
    }

}
