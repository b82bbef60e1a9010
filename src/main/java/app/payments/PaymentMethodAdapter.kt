/*
 * Shows payment methods as a sectioned RecyclerView list and reports which one the user picks.
 * Setting any of paypalId, googlePayEnabled, cards or wallets rebuilds the whole row list and
 * hands it to submitItems for diffing. Each row's DisplayItemType ordinal is its view type:
 * onCreateViewHolder uses it to pick the layout and holder, and onBindViewHolder uses it to pick
 * the bind call. Each holder keeps the value it was bound with. When its row or its button is
 * tapped, it pushes a DisplayItem carrying that value to the adapter's itemsSubject.
 */
package app.payments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.checkout.payment.PaymentMethodsAdapter.DisplayItem
import app.checkout.payment.PaymentMethodsAdapter.DisplayItem.DisplayItemType
import app.checkout.payment.PaymentMethodsAdapter.TitleViewHolder
import app.styleable.ViewIds
import app.ui.DiffListAdapter
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton

/**
 * Adapter for the available payment methods list.
 */
@Suppress("RedundantVisibilityModifier")
class PaymentMethodAdapter constructor(private val context: Context) : DiffListAdapter<DisplayItem,
        RecyclerView.ViewHolder>(DIFF_CALLBACK)
{
    companion object
    {
        // Both checks rely on DisplayItem's equals, so a row whose item is no longer equal counts
        // as removed and inserted rather than changed in place.
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DisplayItem>()
        {
            override fun areItemsTheSame(oldRow: DisplayItem, newRow: DisplayItem): Boolean
            {
                return oldRow == newRow
            }

            override fun areContentsTheSame(oldRow: DisplayItem, newRow: DisplayItem): Boolean
            {
                return oldRow == newRow
            }
        }
    }

    /**
     * Each setter stores the value and rebuilds every row, so setting several properties one after
     * another submits one new list per assignment.
     */
    var paypalId: Long? = null
        set(value)
        {
            field = value
            rebuildItems()
        }
    var googlePayEnabled = false
        set(value)
        {
            field = value
            rebuildItems()
        }
    /**
     * Only assigning a new list triggers a rebuild; adding to or removing from the current mutable
     * list in place does not.
     */
    var cards: MutableList<Card> = mutableListOf()
        set(value)
        {
            field = value
            rebuildItems()
        }
    var wallets: MutableList<Wallet> = mutableListOf()
        set(value)
        {
            field = value
            rebuildItems()
        }

    /**
     * Rebuild items.
     */
    private fun rebuildItems()
    {
        // Sections come out in a fixed order: Google Pay, wallets, cards, then "Other" for PayPal.
        // Each section starts with a TITLE row and is skipped when it has nothing to show.
        // Example: Google Pay on, one wallet, no cards and paypalId 7 give TITLE, GOOGLEPAY,
        // TITLE, WALLET, TITLE, PAYPAL(7).
        val items = mutableListOf<DisplayItem>()

        if (this.googlePayEnabled)
        {
            items.add(DisplayItem(DisplayItemType.TITLE, "GooglePay"))
            // The Google Pay row carries an empty string as data; its holder binds nothing from
            // it.
            items.add(DisplayItem(DisplayItemType.GOOGLEPAY, ""))
        }

        if (!wallets.isEmpty())
        {
            items.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.my_wallets)))

            for (wallet in wallets)
            {
                items.add(DisplayItem(DisplayItemType.WALLET, wallet))
            }
        }

        if (cards.isNotEmpty())
        {
            items.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.my_credit_cards)))
            for (card in cards)
            {
                items.add(DisplayItem(DisplayItemType.CARD, card))
            }
        }

        // A null paypalId leaves out the whole "Other" section; any non-null id, zero included,
        // adds it.
        paypalId?.let()
        {
            items.add(DisplayItem(DisplayItemType.TITLE, "Other"))
            items.add(DisplayItem(DisplayItemType.PAYPAL, it))
        }

        submitItems(items)
    }

    override fun getItemViewType(position: Int): Int
    {
        // The enum ordinal doubles as the view type, so onCreateViewHolder and onBindViewHolder
        // must test the same ordinals.
        return getItem(position).type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val item: DisplayItem = getItem(position)
        val viewType = getItemViewType(position)

        // Each cast must match the holder created for the same ordinal and the data type
        // rebuildItems stored with that type, else a ClassCastException is thrown.
        if (viewType == DisplayItemType.TITLE.ordinal)
        {
            (holder as TitleViewHolder).bind(item.data as String)
        } else if (viewType == DisplayItemType.WALLET.ordinal)
        {
            (holder as WalletViewHolder).bind(item.data as Wallet, context)
        } else if (viewType == DisplayItemType.CARD.ordinal)
        {
            (holder as CardViewHolder).bind(item.data as Card, context)
        } else if (viewType == DisplayItemType.PAYPAL.ordinal)
        {
            (holder as PaypalViewHolder).bind(item.data as Long)
        } else if (viewType == DisplayItemType.GOOGLEPAY.ordinal)
        {
            // nothing to bind
        }
    }

    /**
     * Rows are inflated with attachToRoot false because RecyclerView attaches them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view: View
        val viewHolder: RecyclerView.ViewHolder

        // Any view type not matched by the earlier branches, WALLET included, falls to the last
        // branch and gets a wallet row.
        if (viewType == DisplayItemType.TITLE.ordinal)
        {
            view = LayoutInflater.from(parent.context).inflate(R.layout.view_list_header, parent, false)
            viewHolder = TitleViewHolder(view)

        } else if (viewType == DisplayItemType.CARD.ordinal)
        {
            view = LayoutInflater.from(parent.context).inflate(R.layout.view_payment_list_row, parent, false)
            viewHolder = CardViewHolder(view)

        } else if (viewType == DisplayItemType.PAYPAL.ordinal)
        {
            view = LayoutInflater.from(parent.context).inflate(R.layout.view_paypal_list_row, parent, false)
            viewHolder = PaypalViewHolder(view)

        } else if (viewType == DisplayItemType.GOOGLEPAY.ordinal)
        {
            view = LayoutInflater.from(parent.context).inflate(R.layout.view_google_list_row, parent, false)
            viewHolder = GooglePayViewHolder(view)

        } else
        {
            //viewType == DisplayItemType.WALLET
            view = LayoutInflater.from(parent.context).inflate(R.layout.view_wallet_list_row, parent, false)
            viewHolder = WalletViewHolder(view)
        }

        return viewHolder
    }

    /*
     * View holder: PaypalViewHolder.
     */
    inner class PaypalViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * Holds 0 until bind runs; taps report whatever id was bound most recently.
         */
        private var paypalId: Long = 0

        init
        {
            // Listeners are set once per holder, and the handlers read the holder's field at tap
            // time, so a reused holder reports its current binding. The row and its button emit
            // the same PAYPAL item.
            itemView.setOnClickListener() { view -> onPaypalClicked(this@PaymentMethodAdapter, this, view) }
            itemView.findViewById<AlphaButton>(ViewIds.rowButton).setOnClickListener { view ->
                onPaypalButtonClicked(this@PaymentMethodAdapter, this, view)
            }
        }

        private fun onPaypalClicked(adapter: PaymentMethodAdapter, holder: PaypalViewHolder, view: View)
        {
            // The handler builds a fresh DisplayItem from the stored id instead of reusing the
            // adapter's item.
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.PAYPAL, holder.paypalId))
        }

        private fun onPaypalButtonClicked(adapter: PaymentMethodAdapter, holder: PaypalViewHolder, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.PAYPAL, holder.paypalId))
        }

        fun bind(paypalId: Long)
        {
            this.paypalId = paypalId
        }
    }

    /*
     * View holder: GooglePayViewHolder.
     */
    inner class GooglePayViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        init
        {
            // This holder has no bound state; both taps emit a GOOGLEPAY item with empty-string
            // data, as rebuildItems builds it.
            itemView.setOnClickListener() { view -> onGooglePayClicked(this@PaymentMethodAdapter, view) }
            itemView.findViewById<AlphaButton>(ViewIds.rowButton).setOnClickListener { view ->
                onGooglePayButtonClicked(this@PaymentMethodAdapter, view)
            }
        }

        private fun onGooglePayClicked(adapter: PaymentMethodAdapter, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, ""))
        }

        private fun onGooglePayButtonClicked(adapter: PaymentMethodAdapter, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, ""))
        }
    }

    /*
     * View holder: WalletViewHolder.
     */
    inner class WalletViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * A tap before bind would throw UninitializedPropertyAccessException when the handler
         * reads this field.
         */
        private lateinit var wallet: Wallet

        init
        {
            itemView.setOnClickListener() { view -> onWalletClicked(this@PaymentMethodAdapter, this, view) }
            itemView.findViewById<AlphaButton>(ViewIds.walletButton).setOnClickListener { view ->
                onWalletButtonClicked(this@PaymentMethodAdapter, this, view)
            }
        }

        private fun onWalletClicked(adapter: PaymentMethodAdapter, holder: WalletViewHolder, view: View)
        {
            adapter.itemsSubject
                .onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
        }

        private fun onWalletButtonClicked(adapter: PaymentMethodAdapter, holder: WalletViewHolder, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
        }

        // Shows a warning when the wallet has no usable funding source.
        private fun bindCardWarning(card: Card?, hasPaypalId: Boolean, hasThirdParty: Boolean)
        {
            // The warning appears only when the wallet has neither a PayPal id nor a third party
            // and its card is missing or expired. Example: with no PayPal id and no third party,
            // an expired card shows funding_source_expired, while no card at all shows
            // no_funding_source.
            if (!hasPaypalId && !hasThirdParty && (card == null || card.isExpired()))
            {
                // In the warning state the balance text gives way to the wallet button and the
                // warning text.
                itemView.findViewById<TextView>(ViewIds.walletBalance).visibility = View.GONE
                itemView.findViewById<AlphaButton>(ViewIds.walletButton).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.walletWarning).visibility = View.VISIBLE
                val warning: String = if ((card != null) && card.isExpired())
                    itemView.resources.getString(R.string.funding_source_expired)
                else
                    itemView.resources.getString(R.string.no_funding_source)
                itemView.findViewById<TextView>(ViewIds.walletWarning).text = warning
            }
            else
            {
                // A recycled row may have shown a warning for another wallet.
                itemView.findViewById<TextView>(ViewIds.walletBalance).visibility = View.VISIBLE
                itemView.findViewById<AlphaButton>(ViewIds.walletButton).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.walletWarning).visibility = View.GONE
            }
        }

        fun bind(wallet: Wallet, context: Context)
        {
            this.wallet = wallet

            // The balance line fills the wallet_balance string with the amount formatted in the
            // offer's currency.
            itemView.findViewById<TextView>(ViewIds.walletName).text = wallet.offer.name
            itemView.findViewById<TextView>(ViewIds.walletBalance).text =
                context.resources.getString(R.string.wallet_balance, CurrencyFormatter.format(wallet.balance, wallet.offer.currency, context))
            // A non-null paypal_id or thirdParty counts as a funding source whatever state the
            // card is in.
            bindCardWarning(wallet.card, wallet.paypal_id != null, wallet.thirdParty != null)
        }
    }

    /*
     * View holder: CardViewHolder.
     */
    inner class CardViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * As with the wallet holder, a tap before bind would throw
         * UninitializedPropertyAccessException when this field is read.
         */
        private lateinit var card: Card

        init
        {
            itemView.setOnClickListener() { view -> onCardClicked(this@PaymentMethodAdapter, this, view) }
            itemView.findViewById<AlphaButton>(ViewIds.rowButton).setOnClickListener { view ->
                onCardButtonClicked(this@PaymentMethodAdapter, this, view)
            }
        }

        private fun onCardClicked(adapter: PaymentMethodAdapter, holder: CardViewHolder, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.CARD, holder.card))
        }

        private fun onCardButtonClicked(adapter: PaymentMethodAdapter, holder: CardViewHolder, view: View)
        {
            adapter.itemsSubject.onNext(DisplayItem(DisplayItemType.CARD, holder.card))
        }

        /**
         * Bind card item.
         */

        fun bind(item: Card, context: Context)
        {
            // Stored first so that both click handlers report this card.
            card = item

            val title = item.cardTitle(context)
            itemView.findViewById<TextView>(ViewIds.cardTitle).text = title
            // The icon comes from the card's brand; a null drawable clears the image view.
            itemView.findViewById<ImageView>(ViewIds.cardIcon).setImageDrawable(item.cardIcon(context))

            // Visibility is set in both branches because holders are reused: a row that showed an
            // expired card must hide the label again for a valid one.
            if (item.isExpired())
            {
                itemView.findViewById<TextView>(ViewIds.cardExpired).visibility = View.VISIBLE
            } else
            {
                itemView.findViewById<TextView>(ViewIds.cardExpired).visibility = View.GONE
            }
        }
    }
}
