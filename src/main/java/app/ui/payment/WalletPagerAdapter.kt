/*
 * Supplies ViewPager pages that show wallet offers as cards, one inflated view per entry of a
 * fixed list, with the title and a formatted amount. Taps on a card go out through the events
 * subject as CARD_TAP events carrying that card's item. The two display toggles (layout and
 * background visibility) are read only when a page is inflated, so changing either forces the
 * pager to rebuild every live page.
 */
package app.ui.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import app.styleable.ViewIds
import com.parkgenius.ParkGenius.R
import app.ui.dialog.CurrencyFormatter
import io.reactivex.subjects.PublishSubject

class WalletPagerAdapter(
    private val items: List<WalletItem>,
    private val context: Context,
) : PagerAdapter() {

    data class WalletItem(
        val offerId: Long,
        val type: String,
        val currency: String,
        val balance: Float?,
        val cost: Float,
        val title: String,
        val color: Int?,
    )

    /**
     * A hot subject with no replay: subscribers get only the taps emitted after they subscribe.
     */
    val events: PublishSubject<CarouselEvent> = PublishSubject.create()

    private var hideCardBackground = false
    private var chicagoStyle = false
    // While set, getItemPosition returns POSITION_NONE.
    private var resetPending = false

    /**
     * Raising resetPending around notifyDataSetChanged lets getItemPosition answer POSITION_NONE
     * for every live page, so the pager destroys and re-inflates each with the new layout.
     */
    fun setChicagoStyle(enabled: Boolean) {
        chicagoStyle = enabled
        resetPending = true
        notifyDataSetChanged()
        resetPending = false
    }

    /**
     * Uses the same reset as setChicagoStyle, because background visibility is applied only inside
     * instantiateItem and already inflated pages would otherwise keep the old state.
     */
    fun setCardBackgroundHidden(hidden: Boolean) {
        hideCardBackground = hidden
        resetPending = true
        notifyDataSetChanged()
        resetPending = false
    }

    /**
     * The page object is the inflated view that instantiateItem returned, so the cast holds and
     * this removal undoes its addView.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = items.size

    /**
     * Outside a reset, the default answer.
     */
    override fun getItemPosition(`object`: Any): Int =
        if (resetPending) PagerAdapter.POSITION_NONE else super.getItemPosition(`object`)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val wrapper = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutRes = if (chicagoStyle) R.layout.view_wallet_pager_item_chicago else R.layout.view_wallet_pager_item
        val view = wrapper.inflate(layoutRes, container, false)
        // Both toggles are read here at inflation time, which is why changing them needs the reset
        // that re-creates pages.
        view.findViewById<ImageView>(ViewIds.cardBackground).visibility =
            if (hideCardBackground) View.GONE else View.VISIBLE
        view.findViewById<ConstraintLayout>(ViewIds.cardContainer).setOnClickListener { onCardClick(item, it) }
        view.findViewById<AppCompatTextView>(ViewIds.cardTitle).text = item.title
        // A null balance falls back to cost: with balance null and cost 5.0, the card shows 5.0
        // formatted in the item's currency.
        val balance = item.balance ?: item.cost
        view.findViewById<AppCompatTextView>(ViewIds.cardBalance).text =
            CurrencyFormatter.formatAmount(balance, item.currency, context)
        container.addView(view)
        return view
    }

    /**
     * Matching is by identity, which works because instantiateItem returns the same view it added
     * to the container.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object` as View

    private fun onCardClick(item: WalletItem, view: View) {
        // The event carries the item captured when the page was inflated, not a fresh lookup by
        // position.
        events.onNext(CarouselEvent(item, CarouselEvent.EventType.CARD_TAP))
    }

    data class CarouselEvent(
        val data: WalletItem,
        val type: EventType,
    ) {
        enum class EventType { CARD_TAP }
    }
}
