/*
 * Shows the user's vehicles in a list, with a status view for the loading, empty and error states,
 * and opens the vehicle edit screen on a row tap or the add action. On attach it builds the
 * adapter and list, retries if the last load failed, then observes VehicleListViewModel.vehicles
 * and routes each Resource either to showVehicles or to the status view. A refresh request from
 * StatusViews, or a true loading flag in the activity-scoped VehicleSharedViewModel, triggers a
 * reload. refresh replaces the LiveData, so the observer is attached again after every reload.
 */
package app.vehicles

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import navigation.ScreenNavigator
import app.styleable.ViewIds
import tracking.ScreenTracker
import app.ui.PaymentScreenController
import extensions.addDisposable
import extensions.setExpandable
import javax.inject.Inject

class VehicleListFragment : PaymentScreenController(), StatusViews.RefreshHandler {
    override fun getScreenName() = "vehicles"

    /**
     * Obtained from the host activity's ViewModelProvider, so other screens of that activity can
     * set its loading flag.
     */
    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel
    /**
     * A new instance is created in setupAdapter on every attach, and the click subscription is
     * tied to that instance.
     */
    lateinit var adapter: VehicleAdapter

    @Inject
    lateinit var viewModel: VehicleListViewModel
    @Inject
    lateinit var navigationHandler: ScreenNavigator

    init {
        setHasOptionsMenu(true)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_vehicle_list, container, false)

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        // Throws when no activity is attached, because the shared view model can only be scoped to
        // one.
        vehicleSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Observed with this screen as the lifecycle owner.
        vehicleSharedViewModel.loading.observe(this, loadingObserver)
    }

    // A true flag from the shared view model asks for a reload after a failed load
    private fun onLoadingChanged(loading: Boolean?) {
        // A null value is treated like false. Writing false back after the retry keeps the same
        // request from reloading again.
        if (loading == true) {
            retryIfError()
            vehicleSharedViewModel.loading.value = false
        }
    }

    override fun onRefresh() {
        viewModel.refresh()
        // refresh swaps in a new LiveData, so without this the observer would stay bound to the
        // old instance and never see the reload.
        viewModel.vehicles.reObserve(this, resourceObserver)
    }

    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)
        // The parent clears the menu first, so the add action is inflated again each time the
        // toolbar is rebuilt.
        toolbar.inflateMenu(R.menu.menu_add_vehicle)
        val icon = toolbar.menu.findItem(R.id.action_add_vehicle).icon
        // The tint is applied only when the add item has an icon.
        icon?.setTint(ContextCompat.getColor(
            activity as Context,
            R.color.colorAccent
        ))
        toolbar.setOnMenuItemClickListener { item: MenuItem -> onMenuItemClick(item) }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_add_vehicle) {
            // Called with only the router, unlike openVehicle, which also passes a vehicle id.
            navigationHandler.pushVehicleEdit(router)
            true
        } else {
            // Any other item falls back to the default handling.
            super.onOptionsItemSelected(item)
        }
    }

    private fun retryIfError() {
        // Nothing happens when no value is loaded yet or the last status was LOADING or SUCCESS;
        // only ERROR reloads.
        viewModel.vehicles.value?.let {
            if (it.status == Status.ERROR)
                onRefresh()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The adapter and list must exist before observing, since onResourceChanged writes into
        // them.
        setupViews(view)
        retryIfError()

        viewModel.vehicles.reObserve(this, resourceObserver)

        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.apply {
            title = activity?.getString(R.string.vehicles)
        }

        view.findViewById<AppBarLayout>(ViewIds.appBar)?.apply {
            // The app bar can expand only if the adapter holds items at this point.
            setExpandable(adapter.itemCount > 0)
        }

        // Unlike the lookups above, this one has no null check, so the layout must contain both
        // the app bar and the toolbar.
        val toolbar = view
            .findViewById<AppBarLayout>(ViewIds.appBar)
            .findViewById<Toolbar>(ViewIds.toolbar)
        bindToolbar(toolbar, true)
    }

    /**
     * Kept as fields so that the same observer instance is handed to reObserve on each attach and
     * refresh.
     */
    private val resourceObserver = Observer<Resource<List<Vehicle>>> { onResourceChanged(it) }
    private val loadingObserver = Observer<Boolean> { onLoadingChanged(it) }

    private fun onResourceChanged(vehicles: Resource<List<Vehicle>>?) {
        when (vehicles?.status) {
            // A success without data leaves the screen unchanged.
            Status.SUCCESS -> vehicles.data?.let {
                showVehicles(it)
            }

            Status.LOADING -> {
                view?.findViewById<StatusViews?>(ViewIds.statusViews)
                    ?.setState(StatusViews.State.LOADING)
            }

            // Cached vehicles are still shown when the load fails
            Status.ERROR -> if (vehicles.data.isNullOrEmpty()) {
                // Only with nothing to show do the error state and the message, with the vehicles
                // title and the plate image, replace the list.
                showServerError()
                view
                    ?.findViewById<StatusViews?>(ViewIds.statusViews)
                    ?.setState(StatusViews.State.ERROR)
                view
                    ?.findViewById<StatusViews?>(ViewIds.statusViews)
                    ?.setMessage(
                        resources?.getString(R.string.vehicles),
                        ContextCompat.getDrawable(activity as Context, R.drawable.plate)
                    )
            } else {
                showVehicles(vehicles.data)
            }

            // A null resource is ignored.
            null -> {}
        }
    }

    private fun setupViews(view: View) {
        setupAdapter()
        setupRecyclerView(view)
    }

    private fun setupRecyclerView(view: View) {
        val layoutManager = LinearLayoutManager(activity)

        // LinearLayoutManager lays the rows out in a single vertical column by default.
        view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList).layoutManager = layoutManager

        view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList).adapter = adapter

        // The status view doubles as the list's empty view.
        view.findViewById<EmptyViewRecyclerView>(ViewIds.vehicleList)
            .setEmptyView(view.findViewById(ViewIds.statusViews))

        // Refresh requests from the status view come back through onRefresh.
        view.findViewById<StatusViews>(ViewIds.statusViews).setRefreshHandler(this)
    }

    private fun setupAdapter() {
        adapter = VehicleAdapter()
        // Each vehicle emitted by the adapter's items opens its edit screen; the subscription is
        // held in disposables.
        disposables.addDisposable(adapter.items.subscribe { vehicle ->
            openVehicle(vehicle)
        })
    }

    private fun openVehicle(vehicle: Vehicle) {
        // Passes null as the middle argument and the tapped vehicle's id.
        navigationHandler.pushVehicleEdit(router, null, vehicle.id)
    }

    private fun showVehicles(vehicles: List<Vehicle>) {
        // Made visible before the items are submitted, so a list hidden by an earlier state shows
        // again.
        view
            ?.findViewById<EmptyViewRecyclerView?>(ViewIds.vehicleList)?.visibility =
            View.VISIBLE

        adapter.submitItems(vehicles)

        // A non-empty list sets SUCCESS_LOAD, and an empty one sets EMPTY.
        if (vehicles.isNotEmpty()) view?.findViewById<StatusViews?>(ViewIds.statusViews)
            ?.setState(StatusViews.State.SUCCESS_LOAD)
        else view?.findViewById<StatusViews?>(ViewIds.statusViews)
            ?.setState(StatusViews.State.EMPTY)
    }
}
