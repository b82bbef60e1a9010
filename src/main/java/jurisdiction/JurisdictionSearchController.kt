/*
 * Shows the plate jurisdictions that the vehicle repository returns for one country, sorted by
 * name, and narrows them as the user types. The full list stays in jurisdictions. Every text
 * change, and every new load, filters that list again and hands the result to the inner adapter.
 * Tapping a row pushes its model into selections, which the opener subscribes to through
 * selections().
 */
package jurisdiction

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Status
import io.parking.core.data.vehicle.VehicleRepository
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * Picks the state, province or country a plate comes from, narrowed by the typed text.
 */
class JurisdictionSearchController(args: Bundle) : PaymentScreenController(args) {

    companion object {
        /**
         * The code is stored under COUNTRY_CODE even when it is null, and onViewCreated reads it
         * back for the repository request.
         */
        fun newInstance(countryCode: String?) = JurisdictionSearchController(Bundle().apply { putString("COUNTRY_CODE", countryCode) })
    }

    @Inject
    lateinit var repository: VehicleRepository

    /**
     * A PublishSubject keeps no past values, so only subscribers present at the time of the tap
     * get the pick.
     */
    private val selections = PublishSubject.create<JurisdictionModel>()
    /**
     * This list is kept unfiltered and sorted. filter always starts from it, so deleting text
     * widens the shown list again.
     */
    private var jurisdictions: List<JurisdictionModel> = emptyList()
    private val adapter = JurisdictionAdapter()

    fun selections(): Observable<JurisdictionModel> = selections

    override fun getScreenName() = "select_jurisdiction"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_jurisdiction_search, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), label = resources?.getString(R.string.state_province) ?: "")
        view.findViewById<RecyclerView>(R.id.jurisdictionList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@JurisdictionSearchController.adapter
        }
        val search = view.findViewById<EditText>(R.id.jurisdictionSearchText)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) = filter(s?.toString().orEmpty())
        })
        // Loading results are ignored. On success the current search text is applied at once, so
        // text typed before the list came in still narrows it.
        repository.getJurisdictions(args.getString("COUNTRY_CODE")).observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    jurisdictions = resource.data.orEmpty().map { JurisdictionModel.of(it) }.sortedBy { it.name }
                    filter(search.text.toString())
                }
                Status.ERROR -> showServerError()
                else -> {}
            }
        }
    }

    /**
     * Keeps the jurisdictions whose name or code starts with the text, e.g. "n" or "NC".
     */
    private fun filter(text: String) {
        // This is a trimmed, case-insensitive prefix match on name or code. For example, "nc"
        // keeps a model whose code is "NC", "new" keeps names starting with "New", and blank text
        // keeps every item.
        val query = text.trim()
        adapter.items = jurisdictions.filter { it.name.startsWith(query, true) || it.code.startsWith(query, true) }
    }

    private inner class JurisdictionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<JurisdictionModel> = emptyList()
            set(value) {
                field = value
                // The whole list is redrawn on each assignment, which happens once per keystroke.
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_jurisdiction_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.name
            // A fresh listener is bound on every bind, so a recycled row emits the item it shows
            // now.
            holder.itemView.setOnClickListener { selections.onNext(item) }
        }
    }
}
