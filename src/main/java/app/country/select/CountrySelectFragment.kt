/*
 * Shows the country list as a fragment, hands the picked country to an activity-scoped
 * CountrySelectedViewModel, then removes itself. onCreate reads the preselected country and
 * obtains the shared model. onViewCreated then builds the adapter, which needs that country, and
 * wires the lists. A row click goes to CountryViewModel, whose selected-country LiveData updates
 * the shared model and highlight, logs analytics and closes the fragment. The toolbar's navigation
 * button becomes a close icon that also closes it.
 */
package app.country.select

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CountryAdapter
import app.styleable.ViewIds
import app.ui.BaseController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import io.reactivex.rxkotlin.plusAssign
import javax.inject.Inject

class CountrySelectFragment : BaseController(), StatusViews.RefreshHandler {
	@Inject
	lateinit var viewModel: CountryViewModel

	private lateinit var countrySelectedSharedViewModel: CountrySelectedViewModel

	private lateinit var layoutManager: LinearLayoutManager
	private lateinit var countryAdapter: CountryAdapter
	private lateinit var countrySelected: String

	companion object {
		fun newInstance(country: String): CountrySelectFragment {
			val fragment = CountrySelectFragment()

			val bundle = Bundle()
			// onCreate reads this same key. Without it countrySelected stays unset, and setupViews
			// throws UninitializedPropertyAccessException when building the adapter.
			bundle.putString("COUNTRY_SELECTED_KEY", country)

			fragment.arguments = bundle

			return fragment
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
		= inflater.inflate(R.layout.view_country_list, container, false)

	override fun onRefresh() { observeViewModel() }

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setupViews(view)

		bindToolBar(toolbar = view.findViewById<Toolbar>(ViewIds.countryListToolbar))
	}

	private fun setupViews(view: View) {
		// Setup adapter.
		countryAdapter = CountryAdapter(activity!!, countrySelected)
		subscriptions += countryAdapter.countryClicks().subscribe { countryISO -> viewModel.setSelectedCountry(countryISO) }

		observeViewModel()

		view.findViewById<EmptyViewRecyclerView>(ViewIds.countryRecyclerView).setAdapter(countryAdapter)
		view.findViewById<StatusViews>(ViewIds.statusViews).setRefreshHandler(this)
		view.findViewById<EmptyViewRecyclerView>(ViewIds.countryRecyclerView).setEmptyView(view.findViewById<StatusViews>(ViewIds.statusViews))

		layoutManager = LinearLayoutManager(activity)
		view.findViewById<RecyclerView>(ViewIds.countryRecyclerView).layoutManager = layoutManager

		// Bound to viewLifecycleOwner, so this observer is dropped when the view is destroyed
		// while the fragment instance may live on.
		viewModel.getSelectedCountry().observe(viewLifecycleOwner, Observer {
			// A null value skips the shared model and the highlight, but analytics is still logged
			// and the fragment still closes.
			if (it != null) {
				countrySelectedSharedViewModel.setSelectedCountry(it)
				countryAdapter.setSelectedCountry(it)
			}

			analytics.logEvent("login_select_country", bundleOf(Pair("country_code", it)))
			closeFragment()
		})
	}

	override fun clearToolbarMenu(toolbar: Toolbar) {
		super.clearToolbarMenu(toolbar)

		// Replaces the navigation icon the base class left with a close icon, whose click closes
		// this fragment the same way a selection does.
		val clearMenuDrawable = ContextCompat.getDrawable(activity!!, R.drawable.ic_close)

		toolbar.setNavigationOnClickListener { closeFragment() }

		toolbar.navigationIcon = clearMenuDrawable
	}

	private fun closeFragment() {
		val fragmentManager = activity?.supportFragmentManager
		// Looks the fragment up by tag rather than removing this instance, so it only closes if it
		// was added under that tag; otherwise nothing is removed.
		val countryFragment = fragmentManager?.findFragmentByTag("COUNTRY_SELECTED_FRAGMENT")

		if (fragmentManager != null) {
			if (countryFragment != null) {
				val transaction = fragmentManager.beginTransaction()
				transaction.remove(countryFragment)
				transaction.commit()
			}
		}
	}

	private fun observeViewModel()
	{
		viewModel.getCountryCodes().reObserve(this, Observer { countryAdapter.setCommonCountries(it ?: emptyList()) })
		viewModel.getCountries().reObserve(this, Observer
		{
			// A null Resource is ignored; SUCCESS with null data and ERROR both empty the adapter.
			if (it != null) {
				when (it.status) {
					Status.LOADING -> view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.LOADING)
					Status.SUCCESS -> {
						countryAdapter.setCountries(it.data ?: emptyList())
						view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
					}
					Status.ERROR -> {
						countryAdapter.setCountries(emptyList())
						view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
						view?.findViewById<StatusViews>(ViewIds.statusViews)?.setMessage(resources.getString(R.string.countries), null)
					}
					else -> {}
				}
			}
		})
	}

	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)

		arguments?.getString("COUNTRY_SELECTED_KEY")?.let { countrySelected = it }

		// Setup country code shared view model.
		val activity = activity ?: throw Exception("Invalid Activity")
		// Scoped to the activity, so any fragment of that activity asking for this class gets the
		// same instance and sees the selection.
		countrySelectedSharedViewModel = ViewModelProvider(activity).get(CountrySelectedViewModel::class.java)

	}
}
