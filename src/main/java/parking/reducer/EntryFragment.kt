/*
 * Drives a step-by-step parking entry screen by observing the ViewState of a RatePickerViewModel
 * and, for each Step, either handing rendering to extension functions or starting the next fetch
 * on the view model. The fetch steps check flags such as fetchedSpaces before requesting, so a
 * repeated emission of the same step does not send the request again. The zone, space and vehicle
 * picker listeners turn user choices into view-model calls and analytics events. Each non-NONE
 * state error is shown and then cleared with clearError. Results from the shared QuoteViewModel
 * decide where to go after payment, and are reset once handled. viewModel and
 * confirmPaymentSharedViewModel must be assigned before initServices, because it observes both.
 */
package parking.reducer

import android.Manifest
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.checkout.payment.QuoteViewModel
import app.parking.entry.setupRefresh
import app.parking.entry.showDurationViews
import app.parking.entry.bindDurationState
import app.parking.entry.showMultiZoneOptions
import app.parking.entry.displayQuote
import app.parking.entry.showEnterRateState
import app.parking.entry.renderSpaceState
import app.parking.entry.renderVehicleState
import app.parking.entry.showVehicle
import app.parking.entry.renderZoneClosed
import app.parking.entry.displayZoneState
import app.parking.entry.renderZoneSelection
import app.config.AppConfig
import app.ui.PaymentScreenController
import app.ui.dialog.DialogUtils
import app.ui.PickerDialogFragment
import app.vehicles.VehicleSharedViewModel
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.parkgenius.ParkGenius.R
import io.parking.core.data.quote.QuoteService.QuoteErrorType
import io.parking.core.data.rate.Rate.RateErrorType
import io.parking.core.data.space.Space
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.space.SpacePicker
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import logging.Logger
import navigation.ScreenNavigator
import permissions.PermissionRequester
import permissions.PermissionUtils
import picker.PickerContracts
import picker.SearchController
import extensions.addDisposable
import session.createSession
import zone.showNotifications
import zonelist.ZoneItems.ZoneOption
import zonelist.ZoneItems.ZoneType
import tracking.ScreenTracker
import android.widget.EditText

/**
 * The Bundle passed in carries the flags written by Factory.create; the class only reads what
 * PaymentScreenController does with those arguments.
 */
class EntryFragment(args: Bundle) : PaymentScreenController(args) {
    companion object Factory {
        /**
         * Stores the three values under fixed string keys in a new Bundle. selectedZone may be
         * null, and it is then stored as a null string entry.
         */
        fun create(showMenu: Boolean, selectedZone: String?, isV3Feature: Boolean): EntryFragment {
            val bundle = Bundle()
            bundle.putBoolean("showMenu", showMenu)
            bundle.putString("SELECTED_ZONE_FROM_FIND_PARKING", selectedZone)
            bundle.putBoolean("IS_APP_USING_V3_RATEPICKER", isV3Feature)
            return EntryFragment(bundle)
        }
    }

    override fun getScreenName() = "create_session"

    @get:JvmName("getChildRouter")
    @set:JvmName("setChildRouter")
    var childRouter: Router? = null

    /**
     * Shows the chosen zone or space number. Zone selection and space selection both write to it,
     * and showInlineError and resetErrorView recolour it.
     */
    @get:JvmName("getSpaceNumberView")
    @set:JvmName("setSpaceNumberView")
    var spaceNumberView: TextView? = null

    /**
     * Its alpha switches between 0 while an inline error shows and 0.5 after resetErrorView.
     */
    @get:JvmName("getTitleView")
    @set:JvmName("setTitleView")
    var titleView: TextView? = null

    /**
     * Assigned only through setErrorView. Until then, every call that shows or hides the error
     * does nothing, because each one goes through a safe call.
     */
    private var errorView: TextView? = null

    /**
     * Receives text from setSearchText and ZoneTextWatcher. While it is null, those searches are
     * dropped.
     */
    private var searchController: SearchController? = null

    /** The text field of the current step (zone, space or plate). */
    var inputView: EditText? = null

    var zoneTitleView: TextView? = null

    var zoneText: TextView? = null

    var zoneTitleTextView: TextView? = null

    var selectZoneTextView: TextView? = null

    var spaceTitleView: TextView? = null

    var zonePicker: ZonePicker? = null

    /** Set while the several-zones dialog is open, so a repeated state does not stack another. */
    var zoneDialogShowing = false

    /** A vehicle to select once the vehicle picker has its vehicles (e.g. one just added). */
    val pendingVehicleId = MutableLiveData<Long?>()

    /** The duration chosen, in minutes; the quote is asked for it. */
    var currentDuration: Long? = null

    /**
     * Overwrites any earlier choice. A null currentDuration means no duration has been picked yet.
     */
    fun updateDuration(duration: Long) {
        currentDuration = duration
    }

    /** The park button stops showing progress. */
    fun clearLoading() {
        // Called from handleStateErrors when a quote fetch fails. It does nothing while no view is
        // attached.
        view?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(false)
    }

    @get:JvmName("getShowMenu")
    @set:JvmName("setShowMenu")
    var showMenu = false

    @get:JvmName("getPendingSpaceId")
    @set:JvmName("setPendingSpaceId")
    var pendingSpaceId: Long? = null

    /**
     * lateinit with no assignment in this class, so it must be set from outside before
     * initServices, or the first state observation throws.
     */
    @get:JvmName("getViewModel")
    lateinit var viewModel: RatePickerViewModel

    @get:JvmName("getVehicleSharedViewModel")
    @set:JvmName("setVehicleSharedViewModel")
    lateinit var vehicleSharedViewModel: VehicleSharedViewModel

    /**
     * Its screen field decides whether handleConfirmPaymentResult reacts to a result at all.
     */
    @get:JvmName("getConfirmPaymentSharedViewModel")
    lateinit var confirmPaymentSharedViewModel: QuoteViewModel

    @JvmName("getSearchController")
    fun getSearchController(): SearchController? = searchController

    @JvmName("setSearchController")
    fun setSearchController(controller: SearchController?) {
        this.searchController = controller
    }

    lateinit var mainNavigationEventHandler: ScreenNavigator

    lateinit var sharedPreferences: SharedPreferences

    lateinit var preferences: AppConfig

    lateinit var hoursCounterController: PickerDialogFragment

    lateinit var minutesCounterController: PickerDialogFragment

    @get:JvmName("getZoneTextWatcher")
    val zoneTextWatcher: TextWatcher by lazy { ZoneTextWatcher(this) }

    /**
     * Kept as fields so that the same observer instances are registered with the view model in
     * initServices.
     */
    private val stateObserver = Observer<RatePickerViewModel.ViewState> { zone ->
        onStateChanged(zone)
    }

    private val confirmPaymentObserver = Observer<QuoteViewModel.QuoteResult> { result ->
        handleConfirmPaymentResult(result)
    }

    @get:JvmName("getSpacePickerListener")
    val spacePickerListener: PickerContracts.AmountPickerListener<Space> =
        object : PickerContracts.AmountPickerListener<Space> {

            override fun onLoadMore() {
                // A filtering picker searches by itself, so only page through the list otherwise
                val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
                // A missing picker counts as having no filter, so the next page is still
                // requested.
                val hasSearch = spacePicker?.hasFilter ?: false
                if (!hasSearch) {
                    viewModel.requestNextPage()
                }
            }

            // Puts the space number in the view, tracks the pill with the zone number when a zone
            // is selected, and only then tells the view model. The search text is then replaced,
            // with clearText set to true.
            override fun onItemSelected(item: Space) {
                val spaceNumber = item.number
                spaceNumberView?.setText(spaceNumber)
                val selectedZone = viewModel.getState().value?.selectedZone?.number
                if (selectedZone != null) {
                    analytics.track(
                        "create_session_space_pill",
                        bundleOf(
                            "zone_number" to selectedZone,
                            "space_number" to spaceNumber
                        )
                    )
                }
                viewModel.selectSpace(item)
                setSearchText(spaceNumber, true)
            }
        }

    @get:JvmName("getVehiclePickerListener")
    val vehiclePickerListener: VehiclePicker.VehicleListener = object : VehiclePicker.VehicleListener {

        // Does nothing, because the vehicle list is not paged from this screen.
        override fun onLoadMore() {
        }

        override fun onItemSelected(item: VehiclePicker.VehicleWrapper) {
            analytics.track("create_session_select_vehicle_pill")
            showVehicle(item.vehicle)
        }

        override fun onAddVehicleClick() {
            analytics.track("create_session_add_vehicle")
            // The !! requires the state to have emitted at least once before "add vehicle" is
            // tapped. The zone's location is passed to the vehicle editor only when both the zone
            // and its location exist.
            val selectedZone = viewModel.getState().value!!.selectedZone
            val location = selectedZone?.location
            if (selectedZone != null && location != null) {
                mainNavigationEventHandler.pushVehicleEdit(router, location)
            } else {
                mainNavigationEventHandler.pushVehicleEdit(router)
            }
        }
    }

    @get:JvmName("getZonePickerListener")
    val zonePickerListener: ZonePicker.Listener = object : ZonePicker.Listener {
        // Returns early when there is no activity or context, or when location permission is
        // already held. Otherwise it tracks the prompt and asks for fine and coarse location
        // together.
        override fun onLocationRequested() {
            if (activity == null || applicationContext == null) {
                return
            } else if (PermissionUtils.hasLocationPermission(applicationContext!!)) {
                return
            }
            analytics.track("location_prompt")
            val permissionRequester = PermissionRequester(activity!!)
            val permissionList = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // Any granted permission counts; the result is passed on once the last one is answered
            var granted = false
            disposables.addDisposable(
                permissionRequester.requestEach(*permissionList).subscribe { permissionResult ->
                    granted = permissionResult.granted or granted
                    // Reports only when the result for the last permission in the array arrives,
                    // so the outcome passed on reflects every result received up to that point.
                    if (permissionResult.name == permissionList.last()) {
                        viewModel.setChangeScene(granted)
                    }
                }
            )
        }

        override fun onItemSelected(item: ZoneOption) {
            when (item.type) {
                ZoneType.TYPE_NO_NEARBY -> {
                    // An empty address gives an inline error straight away, without asking the
                    // view model to look up a zone.
                    if (item.address.isEmpty()) {
                        showInlineError(R.string.error_zone_does_not_exist)
                    } else {
                        viewModel.requestZoneByNumber(item.address)
                    }
                }
                // For recent and nearby options, the number is shown and searched with clearText
                // set to true, and the event is tracked with the text now in the view.
                ZoneType.TYPE_RECENT, ZoneType.TYPE_NEARBY -> {
                    spaceNumberView?.text = item.zone?.number
                    searchController?.search(item.zone?.number ?: "", true)
                    analytics.track(
                        "create_session_zone_pill",
                        bundleOf("zone_number" to spaceNumberView?.text.toString())
                    )

                    val zone = item.zone
                    // An option without a zone only updates the text and the search; nothing is
                    // selected on the view model.
                    if (zone != null) {
                        viewModel.selectZone(zone)
                    }
                }
                else -> {  }
            }
        }

        override fun onLoadMore() {
        }

        // Sets the picker title from the type of the visible item: an empty title for no item,
        // string resources for nearby and recent, and the operator name for any other type.
        override fun onVisibleItemChanged(item: ZoneOption?) {
            val zonePicker = view?.findViewById<ZonePicker>(R.id.zonePicker)
            if (zonePicker != null) {
                var zoneType: String? = null
                when (item?.type) {
                    null -> {
                        zoneType = ""
                    }
                    ZoneType.TYPE_NEARBY -> {
                        zoneType = resources?.getString(R.string.nearby)
                    }
                    ZoneType.TYPE_RECENT -> {
                        zoneType = resources?.getString(R.string.recent)
                    }
                    else -> {
                        // The activity!! means this branch requires the controller to be attached
                        // to an activity.
                        zoneType = viewModel.getOperatorName(activity!!)
                    }
                }

                zonePicker.setTitle(zoneType)
            }
        }
    }

    init {
        // With RETAIN_DETACH, Conductor keeps the view when the controller detaches, so the view
        // references held in fields stay valid across a detach and reattach.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_create_session, container, false)
    }

    /**
     * Gets the VehicleSharedViewModel scoped to the activity, so screens pushed on the same
     * activity, such as the vehicle editor, share that instance. It throws if there is no
     * activity. Both observers are tied to this controller as lifecycle owner.
     */
    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        vehicleSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java) }
                ?: throw Exception("Invalid Activity")
        viewModel.getState().observe(this, stateObserver)
        confirmPaymentSharedViewModel.result.observe(this, confirmPaymentObserver)
    }

    override fun onAttach(view: View) {
        // A vehicle just saved in the vehicle editor is selected once the vehicle picker lists it.
        vehicleSharedViewModel.vehicleId?.let { pendingVehicleId.value = it }
        // Clearing the id after it is copied means the saved vehicle is queued only once, not
        // again on a later attach.
        vehicleSharedViewModel.vehicleId = null
        super.onAttach(view)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar, true)
    }

    /**
     * Undoes showInlineError: hides the error, restores the title to half opacity and puts the
     * normal text colour back. ZoneTextWatcher calls it on every text change.
     */
    private fun resetErrorView() {
        errorView?.visibility = View.GONE
        titleView?.alpha = 0.5f
        // The activity!! requires an attached activity. ZoneTextWatcher reaches this on every
        // keystroke.
        val textColor = ContextCompat.getColor(activity!!, R.color.textColor)
        spaceNumberView?.setTextColor(textColor)
    }

    /**
     * Hides the title fully, colours the number text with the error colour and shows the text of
     * the given string resource. resetErrorView reverses each of these steps.
     */
    fun showInlineError(message: Int) {
        errorView?.visibility = View.VISIBLE
        titleView?.alpha = 0f
        val errorColor = ContextCompat.getColor(activity!!, R.color.error)
        spaceNumberView?.setTextColor(errorColor)
        errorView?.text = resources?.getString(message)
    }

    @JvmName("setErrorView")
    fun setErrorView(errorView: TextView?) {
        this.errorView = errorView
    }

    /**
     * Runs on every emission. After the step-specific work, it always refreshes the space
     * notification button and then handles any error carried by the same state.
     */
    private fun onStateChanged(state: RatePickerViewModel.ViewState) {
        Logger.debug("screen: ${state.screen}, changeScene: ${state.changeScene}")
        when (state.screen) {
            RatePickerViewModel.Step.LOAD_ZONE_CONFIGURATION -> {
                displayZoneState(state)
            }
            RatePickerViewModel.Step.ENTER_ZONE -> {
                renderZoneSelection(state)
            }
            RatePickerViewModel.Step.MULTI_ZONE_OPTION -> {
                showMultiZoneOptions(state)
            }
            RatePickerViewModel.Step.CHECK_ZONE_AVAILABILITY -> {
                renderZoneClosed(state)
            }
            RatePickerViewModel.Step.FETCH_SPACES -> {
                view?.findViewById<LoaderBar>(R.id.loaderBar)?.show()
                // The request and the zone notices happen only while fetchedSpaces is false. The
                // loader is shown either way.
                if (!state.fetchedSpaces) {
                    // Reaching this step requires a selected zone; the !! throws otherwise.
                    viewModel.requestSpaces(state.selectedZone!!)
                    state.zoneAvailability?.notifications?.let {
                        showNotifications(it, MessageType.DEFAULT, true)
                    }
                }
            }
            RatePickerViewModel.Step.FETCH_VEHICLES -> {
                view?.findViewById<LoaderBar>(R.id.loaderBar)?.show()
                if (!state.fetchedVehicles) {
                    // As with spaces, the request goes out only while fetchedVehicles is false,
                    // and it also needs a selected zone.
                    viewModel.requestVehicles(state.selectedZone!!)
                    state.zoneAvailability?.notifications?.let {
                        showNotifications(it, MessageType.DEFAULT, true)
                    }
                }
            }
            RatePickerViewModel.Step.ENTER_SPACE -> {
                renderSpaceState(state)
            }
            RatePickerViewModel.Step.CHECK_SPACE_AVAILABILITY -> {
                view?.findViewById<LoaderBar>(R.id.loaderBar)?.show()
                if (!state.checkedSpaceAvailability) {
                    // Requires a selected space. The request is skipped once
                    // checkedSpaceAvailability is set.
                    viewModel.requestSpaceAvailability(state.selectedSpace!!)
                }
            }
            RatePickerViewModel.Step.ENTER_VEHICLE -> {
                renderVehicleState(state)
            }
            RatePickerViewModel.Step.FETCH_RATES -> {
                view?.findViewById<LoaderBar>(R.id.loaderBar)?.show()
                if (!state.fetchedRates) {
                    // Requested only while fetchedRates is false.
                    viewModel.requestRate()
                }
            }
            RatePickerViewModel.Step.ENTER_RATE -> {
                showEnterRateState(state)
            }
            RatePickerViewModel.Step.ENTER_RATE_QUOTE_EXPIRED -> {
                // setupRefresh is told whether a space, rather than only a vehicle, was chosen.
                setupRefresh(state.selectedSpace != null)
            }
            RatePickerViewModel.Step.FETCH_QUOTE -> {
                bindDurationState(state)
            }
            RatePickerViewModel.Step.QUOTE_RECEIVED -> {
                displayQuote(state)
            }
            RatePickerViewModel.Step.CARD_FETCHED -> {
                createSession(state)
            }
        }
        updateSpaceNotificationButton(state)
        handleStateErrors(state)
    }

    /**
     * Rebuilds the layout params of the space text on every state, centring it horizontally below
     * the space title.
     */
    fun updateSpaceNotificationButton(state: RatePickerViewModel.ViewState) {
        val spaceTextLayout = view?.findViewById<RelativeLayout>(R.id.spaceTextLayout)
        val spaceTextView = spaceTextLayout?.findViewById<TextView>(R.id.spaceTextView)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.spaceTitleTextView)
        spaceTextView?.layoutParams = params
        val notificationButton = view?.findViewById<ImageView>(R.id.spaceNotificationButton)
        val space = state.selectedSpace
        // Only a selected space changes the button. With no space, its visibility and click
        // listener are left as they were.
        if (space != null) {
            notificationButton?.visibility = View.VISIBLE
            // The listener captures this state's space and notifications, and each later state
            // replaces it.
            notificationButton?.setOnClickListener {
                showSpacePolicy(space)
                val notifications = state.spaceAvailability?.notifications
                if (!notifications.isNullOrEmpty()) {
                    showNotifications(notifications, MessageType.WARNING)
                }
            }
        }
    }

    private fun showSpacePolicy(selectedSpace: Space) {
        // A space without a policy returns before tracking anything, so no event or dialog
        // results.
        val spacePolicy = selectedSpace.spacePolicy ?: return
        analytics.track(
            "create_session_space_policy",
            bundleOf("zone_number" to selectedSpace.number)
        )
        DialogUtils.showPolicy(this, spacePolicy) {
            showServerError()
        }
    }

    /**
     * Compares the code with each QuoteErrorType's errorType in turn and shows the first match's
     * errorString. A code that matches no listed type shows nothing.
     */
    private fun showQuoteError(error: String) {
        when {
            QuoteErrorType.INVALID_SESSION.errorType == error -> {
                showErrorMessage(QuoteErrorType.INVALID_SESSION.errorString)
            }
            QuoteErrorType.INVALID_VEHICLE.errorType == error -> {
                showErrorMessage(QuoteErrorType.INVALID_VEHICLE.errorString)
            }
            QuoteErrorType.BAD_REQUEST.errorType == error -> {
                showErrorMessage(QuoteErrorType.BAD_REQUEST.errorString)
            }
            QuoteErrorType.ZONE_CLOSED.errorType == error -> {
                showErrorMessage(QuoteErrorType.ZONE_CLOSED.errorString)
            }
            QuoteErrorType.SESSION_NOT_FOUND.errorType == error -> {
                showErrorMessage(QuoteErrorType.SESSION_NOT_FOUND.errorString)
            }
            QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType == error -> {
                showErrorMessage(QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            }
            QuoteErrorType.VALIDATION_NOT_ENABLED.errorType == error -> {
                showErrorMessage(QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            }
            QuoteErrorType.VALIDATION_CODE_REUSE.errorType == error -> {
                showErrorMessage(QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            }
            QuoteErrorType.NOT_FOUND.errorType == error -> {
                showErrorMessage(QuoteErrorType.NOT_FOUND.errorString)
            }
            QuoteErrorType.INVALID_VALIDATION_CODE.errorType == error -> {
                showErrorMessage(QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            }
            QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType == error -> {
                showErrorMessage(QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            }
            QuoteErrorType.ARGUMENT_MISSING.errorType == error -> {
                showErrorMessage(QuoteErrorType.ARGUMENT_MISSING.errorString)
            }
            QuoteErrorType.REQUEST_TIMED_OUT.errorType == error -> {
                showErrorMessage(QuoteErrorType.REQUEST_TIMED_OUT.errorString)
            }
        }
    }

    /**
     * Works the same way as showQuoteError, but for rate conditions. An unlisted code shows
     * nothing.
     */
    private fun showRateError(error: String?) {
        when {
            RateErrorType.VEHICLE_ALLOW_LIST_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.VEHICLE_ALLOW_LIST_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.BILLING_TYPE_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.BILLING_TYPE_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.LPN_ENTRY_MAX_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.LPN_ENTRY_MAX_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.LPN_ENTRY_MIN_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.LPN_ENTRY_MIN_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.VEHICLE_FUEL_TYPE_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.VEHICLE_FUEL_TYPE_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.VEHICLE_YEAR_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.VEHICLE_YEAR_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.RATE_CONDITION_NOT_MET.errorType == error -> {
                showErrorMessage(RateErrorType.RATE_CONDITION_NOT_MET.errorString)
            }
            RateErrorType.NO_ACTIVE_RATE_FOUND.errorType == error -> {
                showErrorMessage(RateErrorType.NO_ACTIVE_RATE_FOUND.errorString)
            }
        }
    }

    /**
     * Only a non-NONE error is acted on. clearError then runs for every such error, including
     * those the else branch ignores, so the error is shown once per occurrence.
     */
    private fun handleStateErrors(state: RatePickerViewModel.ViewState) {
        if (state.error != RatePickerViewModel.ViewState.ViewError.NONE) {
            when (state.error) {
                RatePickerViewModel.ViewState.ViewError.FETCH_QUOTE_FAILED -> {
                    clearLoading()
                    state.errorMessage?.let { showQuoteError(it) }
                }
                RatePickerViewModel.ViewState.ViewError.FETCH_RATES_FAILED -> {
                    showDurationViews(View.INVISIBLE, View.VISIBLE, View.GONE)
                    showRateError(state.errorMessage)
                    // When the rate failure was not a server error, the entered number and the
                    // search text are emptied so the user enters a new one.
                    if (state.serverErrorFetchingRates.not()) {
                        spaceNumberView?.text = ""
                        setSearchText("")
                    }
                }
                RatePickerViewModel.ViewState.ViewError.ZONE_IS_CLOSED -> {
                    // Only notifications marked required are shown as errors, followed by the
                    // friendly inline zone-closed message.
                    state.zoneAvailability?.notifications
                        ?.filter { notification -> notification.required }
                        ?.let { notifications ->
                            showNotifications(
                                notifications,
                                MessageType.ERROR
                            )
                        }
                    showInlineError(R.string.error_zone_closed_friendly_message)
                }
                RatePickerViewModel.ViewState.ViewError.ZONE_NOT_FOUND -> {
                    showInlineError(R.string.error_zone_does_not_exist)
                }
                RatePickerViewModel.ViewState.ViewError.SPACE_CLOSED -> {
                    showErrorMessage(R.string.error_space_closed)
                }
                RatePickerViewModel.ViewState.ViewError.SPACE_NOT_FOUND -> {
                    showInlineError(R.string.error_space_does_not_exist)
                }
                RatePickerViewModel.ViewState.ViewError.SINGLE_ZONE_NOT_FOUND -> {
                    showErrorMessage(R.string.error_zone_not_found)
                    // Shows the message and then finishes the activity, so this error ends the
                    // screen.
                    activity?.finish()
                }
                else -> {
                }
            }
            viewModel.clearError()
        }
    }

    private fun handleConfirmPaymentResult(result: QuoteViewModel.QuoteResult?) {
        // Results are handled only while the shared view model's screen is CREATE_SESSION_SCREEN.
        // Any handled result, including one in the else branch, is followed by reset.
        if (result != null && confirmPaymentSharedViewModel.screen == QuoteViewModel.QuoteScreen.CREATE_SESSION_SCREEN) {
            when (result) {
                QuoteViewModel.QuoteResult.QUOTE_EXPIRED -> {
                    // Repeats the last selection on the view model: the space if there is one,
                    // otherwise the vehicle. With no space, a selected vehicle is required by the
                    // !!.
                    if (viewModel.getState().value!!.selectedSpace != null) {
                        viewModel.selectSpace(viewModel.getState().value!!.selectedSpace!!)
                    } else {
                        viewModel.selectVehicle(viewModel.getState().value!!.selectedVehicle!!)
                    }
                    showDurationViews(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
                }
                // The SMS screen takes the new session's id, the app review sheet the user's id.
                QuoteViewModel.QuoteResult.SUCCESS_SHOW_SMS -> {
                    confirmPaymentSharedViewModel.sessionId?.let { sessionId ->
                        mainNavigationEventHandler.pushSmsPreferences(router, sessionId)
                    }
                }
                QuoteViewModel.QuoteResult.SUCCESS_SHOW_APP_REVIEW -> {
                    confirmPaymentSharedViewModel.userId?.let { userId ->
                        mainNavigationEventHandler.pushAppReview(router, userId)
                    }
                }
                // A plain success closes the activity, with no further screen pushed.
                QuoteViewModel.QuoteResult.SUCCESS -> {
                    activity?.finish()
                }
                else -> {
                }
            }

            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * clearText defaults to false. The zone and space selection paths pass true.
     */
    fun setSearchText(text: String, clearText: Boolean = false) {
        searchController?.search(text, clearText)
    }

    /**
     * A nested class with an explicit fragment reference, which lets it call the private
     * resetErrorView. Every text change sends the whole current text to the search controller and
     * the zone picker, then clears any inline error.
     */
    class ZoneTextWatcher(private val fragment: EntryFragment) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // No action needed
        }

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            // No action needed
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            fragment.getSearchController()?.search(charSequence.toString())
            fragment.view?.findViewById<ZonePicker>(R.id.zonePicker)?.setZoneEntryText(charSequence.toString())
            fragment.resetErrorView()
        }
    }

    /**
     * The severity passed to showNotifications: DEFAULT for zone notices during the space and
     * vehicle fetches, WARNING for space notices, and ERROR for required notices of a closed zone.
     */
    enum class MessageType {
        DEFAULT,
        WARNING,
        ERROR
    }
}
