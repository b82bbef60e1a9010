/*
 * Shows a wallet's payment history as a list of sessions. The wallet id and currency come from the
 * arguments that newInstance builds. Once the view exists, the screen observes every session from
 * the repository. It keeps those paid with this wallet, sorts them by start time, newest first,
 * and hands them to a private adapter. Each row shows the zone and the sum of the session's
 * transaction totals, formatted in the wallet's currency. An empty text appears only once loading
 * is over and nothing matched. The server error is shown only when an error leaves the list empty.
 */
package currency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R
import extensions.visibleOrGone
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * A wallet's history: the parking sessions it paid for, newest first, each with what it cost in
 * the wallet's currency.
 */
class WalletCurrencyController(args: Bundle) : PaymentScreenController(args) {

    companion object {
        private const val WALLET_ID = "WALLET_ID"
        private const val CURRENCY = "CURRENCY"

        /**
         * The only way shown to build the arguments. A bundle without these keys gives a wallet id
         * of 0 and an empty currency.
         */
        fun newInstance(walletId: Long, currency: String) =
            WalletCurrencyController(bundleOf(WALLET_ID to walletId, CURRENCY to currency))
    }

    @Inject
    lateinit var sessionRepository: SessionRepository

    override fun getScreenName() = "wallet_history"

    /**
     * Screen tracking starts after the parent's services are set up.
     */
    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_parking_history, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true,
            label = resources?.getString(R.string.wallet_history) ?: "")
        val adapter = HistoryAdapter(args.getString(CURRENCY) ?: "")
        view.findViewById<RecyclerView>(ViewIds.historyList).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        val empty = view.findViewById<TextView>(ViewIds.historyEmptyText)
        val walletId = args.getLong(WALLET_ID)
        // The repository returns every session, and the wallet filter runs on each emission.
        // Sessions with no wallet never match.
        sessionRepository.getAll().observe(this) { resource ->
            val paid = resource.data.orEmpty().filter { it.wallet?.id == walletId }.sortedByDescending { it.startTime }
            adapter.sessions = paid
            // Hidden while loading, even when nothing matched yet, so the empty text does not
            // flash before the data arrives.
            empty.visibleOrGone(resource.status != Status.LOADING && paid.isEmpty())
            // Cached sessions that come with an error stay on screen without the error being
            // shown.
            if (resource.status == Status.ERROR && paid.isEmpty()) showServerError()
        }
    }

    /**
     * A new list replaces the old one whole and redraws every row.
     */
    private class HistoryAdapter(private val currency: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var sessions: List<Session> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = sessions.size

        /**
         * An anonymous holder, so each bind looks up its text views again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_history_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val session = sessions[position]
            val context = holder.itemView.context
            // Each purchase (the start and every extension) is one transaction paid from the wallet.
            val total = session.transactions.orEmpty().map { it.total }.sum()
            // A missing zone name becomes "", followed by the zone number.
            holder.itemView.findViewById<TextView>(ViewIds.historyZoneText).text =
                context.getString(R.string.card_zone_label, session.zone.name ?: "", session.zone.number)
            // The start date, two spaces, then the total. For example, transactions of 2.0 and 1.5
            // give 3.5, shown as "$3.50" for "USD". A session without transactions shows 0.
            holder.itemView.findViewById<TextView>(ViewIds.historyTimeText).text =
                "${session.startTime.toLocalDate()}  ${CurrencyFormatter.format(total, currency, context)}"
        }
    }
}
