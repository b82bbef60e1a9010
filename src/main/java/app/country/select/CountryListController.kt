/*
 * Shows a list of countries as a Conductor screen and reports the one the user picks back to the
 * controller that opened it. A row click in CountryAdapter writes the ISO code into
 * CountryViewModel. That view model's selected-country LiveData then drives the callback, the
 * adapter highlight, an analytics event and the pop of this screen. The country list and the
 * common-country list are observed through observeViewModel, which the StatusViews refresh handler
 * runs again.
 */
package app.country.select

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CountryAdapter
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import io.reactivex.rxkotlin.plusAssign
import javax.inject.Inject
import tracking.ScreenTracker

class CountryListController(args: Bundle) : PaymentScreenController(args), StatusViews.RefreshHandler
{
	@Inject
	lateinit var viewModel: CountryViewModel

	private var screenName = "select_country"

	override fun getScreenName() = screenName

	private lateinit var layoutManager: LinearLayoutManager
	private lateinit var countryAdapter: CountryAdapter
	private lateinit var countrySelected: String

	companion object Factory {
		/**
		 * The country passed here becomes the initially highlighted row. The given controller must
		 * implement CountrySelectedListener, or the cast in the selection observer throws
		 * ClassCastException.
		 */
		fun newInstance(country: String, controller: com.bluelinelabs.conductor.Controller) : CountryListController
		{
			val bundle = Bundle()
			bundle.putString("country", country)

			val controllerInstance = CountryListController(bundle)
			controllerInstance.targetController = controller

			return controllerInstance
		}
	}

	interface CountrySelectedListener	{ fun onCountrySelected(country: String) }

	override fun onViewCreated(view: View) {
		super.onViewCreated(view)

		bindToolbar(view.findViewById<Toolbar>(ViewIds.countryListToolbar))

		// Must run before setupViews, which hands this value to the adapter; a missing key fails
		// here with IllegalArgumentException.
		countrySelected = args.getString("country") ?: throw IllegalArgumentException("Country key should not be null")

		setupViews(view)
	}

	override fun createView(inflater: LayoutInflater, container: ViewGroup): View { return inflater.inflate(R.layout.view_country_list, container, false) }

	override fun initServices() {
		super.initServices()
		ScreenTracker.track(this)
	}

	override fun onRefresh() { observeViewModel() }

	private fun setupViews(view: View)
	{
		// Setup adapter.
		countryAdapter = CountryAdapter(activity!!, countrySelected)
		// Clicks only update the view model; the observer registered below reacts once postValue
		// delivers the code on the main thread.
		disposables += countryAdapter.countryClicks().subscribe { countryISO -> viewModel.setSelectedCountry(countryISO) }

		observeViewModel()

		view.findViewById<EmptyViewRecyclerView>(ViewIds.countryRecyclerView).setAdapter(countryAdapter)
		view.findViewById<StatusViews>(ViewIds.statusViews).setRefreshHandler(this)
		// The same StatusViews is both the list's empty view and the refresh handler's host, so
		// onRefresh can be reached from it while the list is empty.
		view.findViewById<EmptyViewRecyclerView>(ViewIds.countryRecyclerView).setEmptyView(view.findViewById<StatusViews>(ViewIds.statusViews))

		layoutManager = LinearLayoutManager(activity)
		view.findViewById<RecyclerView>(ViewIds.countryRecyclerView).layoutManager = layoutManager
		// Consumes the system window insets at this root so they are not passed on to its child
		// views.
		view.setOnApplyWindowInsetsListener { _, insets -> insets.consumeSystemWindowInsets() }

		// Report the choice to the target controller and close this screen.
		viewModel.getSelectedCountry().observe(this, Observer
		{
			(targetController as CountrySelectedListener).onCountrySelected(it)
			countryAdapter.setSelectedCountry(it)
			analytics.logEvent("login_select_country", bundleOf(Pair("country_code", it)))
			router.popCurrentController()
		})
	}

	private fun observeViewModel()
	{
		viewModel.getCountryCodes().reObserve(this, Observer { countryAdapter.setCommonCountries(it ?: emptyList()) })
		viewModel.getCountries().reObserve(this, Observer
		{
			// SUCCESS with null data and ERROR both leave the adapter empty; any other status
			// changes nothing.
			when (it.status) {
				Status.LOADING -> view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.LOADING)
				Status.SUCCESS -> { countryAdapter.setCountries( it.data ?: emptyList() ); view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD) }
				Status.ERROR -> {
					countryAdapter.setCountries(emptyList())
					view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
					view?.findViewById<StatusViews>(ViewIds.statusViews)?.setMessage(resources?.getString(R.string.countries), null)
				}
				else -> {}
			}
		})
	}
}
