/*
 * Holds the countries of a picker and turns two inputs into the rows shown: the full country list
 * and the codes of common countries. Either input may be set first, because each setter re-runs
 * order. Rows list the common countries first, in the order of their codes, then the rest sorted
 * by name. The selected code is matched without case to mark one row, and each tap pushes that
 * row's country code to the subject that countryClicks exposes.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.styleable.ViewIds
import com.parkgenius.ParkGenius.R
import helpers.flagDrawable
import io.parking.core.data.jurisdiction.Jurisdiction
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The countries to pick from: the common ones first, then the others by name. The picked one is
 * marked; a tap reports the country's code.
 */
class CountryAdapter(private val activity: Activity, private var selectedIso: String) :
    RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    private val clicks = PublishSubject.create<String>()
    private var countries: List<Jurisdiction> = emptyList()
    private var commonCountries: List<String> = emptyList()
    private var rows: List<Jurisdiction> = emptyList()

    fun countryClicks(): Observable<String> = clicks

    fun setSelectedCountry(iso: String) {
        selectedIso = iso
        notifyDataSetChanged()
    }

    fun setCommonCountries(codes: List<String>) {
        commonCountries = codes
        order()
    }

    fun setCountries(countries: List<Jurisdiction>) {
        this.countries = countries
        order()
    }

    private fun order() {
        // Each code picks the first country with that code, ignoring case, and codes with no match
        // are dropped; for example, codes ["us", "xx", "ca"] over US, CA and FR give common [US,
        // CA].
        val common = commonCountries.mapNotNull { code -> countries.firstOrNull { it.countryCode.equals(code, true) } }
        // The common countries are removed from the rest so none appears twice; with no common
        // codes, the rows are simply all countries sorted by name.
        rows = common + (countries - common.toSet()).sortedBy { it.name }
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CountryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_country_item, parent, false))

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) = holder.bind(rows[position])

    inner class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(country: Jurisdiction) {
            val selected = country.countryCode.equals(selectedIso, true)
            itemView.findViewById<ImageView>(ViewIds.countryFlag).setImageDrawable(flagDrawable(activity, country.countryCode))
            itemView.findViewById<TextView>(ViewIds.countryName).apply {
                text = country.name
                setTextColor(ContextCompat.getColor(activity, if (selected) R.color.colorAccent else R.color.textColor))
            }
            itemView.findViewById<View>(ViewIds.countrySelectedMark).visibility = if (selected) View.VISIBLE else View.INVISIBLE
            itemView.setOnClickListener { clicks.onNext(country.countryCode) }
        }
    }
}
