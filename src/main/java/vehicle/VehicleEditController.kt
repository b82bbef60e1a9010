/*
 * Runs a screen for adding or editing a vehicle, with the form controls wired to the injected
 * VehicleEditViewModel. It reads an optional id, country code and state from its arguments and
 * switches to edit mode when the id is above zero: the delete button is shown and the stored
 * vehicle is loaded into the fields. Save, delete and fetch each call the view model and react to
 * the status of the LiveData it returns. The selected jurisdiction lives in the view model and can
 * come from the search screen, from a loaded vehicle, or from a default once jurisdictions load. A
 * successful save writes to vehicleSharedViewModel, which initServices assigns, so initServices
 * must run before that.
 */
package vehicle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.editorActions
import com.parkgenius.ParkGenius.R
import extensions.addDisposable
import extensions.hideKeyboard
import extensions.normalized
import extensions.showKeyboard
import extensions.throttledClicks
import extensions.toTrimmedString
import extensions.withTransition
import io.parking.core.data.Status
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.LoadingButton
import jurisdiction.JurisdictionModel
import jurisdiction.JurisdictionSearchController
import logging.Logger
import toast.ToastPresenter
import toast.ToastSurface
import tracking.ScreenTracker
import app.ui.PaymentScreenController
import app.vehicles.VehicleSharedViewModel
import javax.inject.Inject

class VehicleEditController(args: Bundle?) : PaymentScreenController(args) {
    /**
     * Null means add mode. onAttach sets it only when the ID argument is above zero, so the
     * default id of 0 from newInstance leaves it null.
     */
    private var vehicleId: Long? = null
    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel

    private var _screenName: String = "account_add_vehicle"
    override fun getScreenName(): String = _screenName

    companion object {
        /**
         * All three values go into the arguments bundle. A null country code means no default
         * jurisdiction is selected, and the search screen is opened with null.
         */
        fun newInstance(countryCode: String? = null, state: String? = null, id: Long = 0): VehicleEditController {
            val args = Bundle()
            args.putString("COUNTRY_CODE", countryCode)
            args.putString("STATE", state)
            args.putLong("ID", id)
            return VehicleEditController(args)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_vehicle, container, false)
    }

    @Inject
    lateinit var viewModel: VehicleEditViewModel

    /**
     * Validates the inputted fields. Populates error text views where necessary
     *
     * @return True if input is valid, false otherwise
     */
    fun validateInput(): Boolean {
        // Errors from an earlier attempt are cleared first. Only the first failing check is shown,
        // because each check returns as soon as it fails.
        clearErrors()

        // The "!= false" comparison treats a missing view, field or text as empty, since null !=
        // false is true.
        if (view?.findViewById<TextInputEditText>(R.id.licensePlateEditText)?.text?.isEmpty() != false) {
            view?.findViewById<TextInputLayout>(R.id.textInputLayoutLicensePlate)?.error =
                    activity?.getString(R.string.error_license_plate_empty)
            return false
        }

        // The state check fails when either the label is empty or the view model holds no selected
        // jurisdiction.
        if ((view?.findViewById<TextView>(R.id.textViewState)?.text?.isEmpty() != false
                        || viewModel.selectedJurisdiction.value == null)) {
            view?.findViewById<TextView>(R.id.textViewStateError)?.text =
                    activity?.getString(R.string.error_state_province_empty)
            view?.findViewById<View>(R.id.viewStateDivider)?.setBackgroundColor(
                    ContextCompat.getColor(activity as Context, R.color.error))
            return false
        }

        return true
    }

    fun saveVehicle() {
        if (!validateInput()) return
        // The analytics event depends on the mode: an edit when vehicleId is set, otherwise an
        // add.
        val eventType = if (vehicleId != null) {
                            "account_edit_vehicle_save"
                        } else {
                            "account_add_vehicle_save"
                        }
        analytics.logEvent(eventType)

        // Validation above has already rejected an empty plate, and the normalized extension is
        // applied before sending.
        val licensePlate = view?.findViewById<TextInputEditText>(R.id.licensePlateEditText)?.text
                .toString()
                .normalized()

        // The nickname may be null when the field is not found, and it is passed on unchanged.
        val nickname: String? = view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.text?.toTrimmedString()
        viewModel.saveVehicle(nickname, licensePlate, vehicleId).observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    // On success, the id of the returned vehicle and a loading flag go into the
                    // activity-scoped shared view model, so other screens of the same activity can
                    // read the result.
                    vehicleSharedViewModel.loading.value = true
                    vehicleSharedViewModel.vehicleId = it.data?.id
                    val resId = if (vehicleId != null) R.string.vehicle_edited else R.string.vehicle_added

                    activity?.let { activity ->
                        val confirmation = activity.resources.getString(resId)
                        ToastPresenter(activity).surface(ToastSurface.of(confirmation)).show()
                    }
                    registerRouterListener()
                }
                Status.ERROR -> {
                    // Statuses other than success and error are ignored here; the save button's
                    // spinner is driven by viewModel.loading instead.
                    showErrorMessage(R.string.vehicle_update_failed)
                }
                else -> {
                }
            }
        }
    }

    fun deleteVehicle() {
        // Does nothing in add mode. The delete button is only wired up when vehicleId is set.
        vehicleId?.let {
            analytics.logEvent("account_edit_vehicle_delete")
            viewModel.deleteVehicle(it).observe(this) { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        activity?.let { activity ->
                            val confirmation = activity.resources.getString(R.string.vehicle_deleted)
                            ToastPresenter(activity).surface(ToastSurface.of(confirmation)).show()
                        }
                        registerRouterListener()
                    }
                    Status.ERROR -> {
                        showErrorMessage(R.string.vehicle_deleting_failed)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        bindToolbar(view.findViewById(R.id.toolbar))

        // The add title is set first and is overwritten below when an id is present.
        view.findViewById<TextView>(R.id.toolbarTitle).text = activity?.getString(R.string.add_vehicle)

        // getLong returns 0 for a missing key, so only a positive id selects edit mode.
        if (args.getLong("ID") > 0) {
            vehicleId = args.getLong("ID")
        }

        vehicleId?.let {
            view.findViewById<TextView>(R.id.toolbarTitle).text = activity?.getString(R.string.edit_vehicle)

            view.findViewById<LoadingButton>(R.id.loadingButtonDelete).visibility = View.VISIBLE
            disposables.addDisposable(view.findViewById<LoadingButton>(R.id.loadingButtonDelete).button?.throttledClicks()
                    ?.subscribe {
                        deleteVehicle()
                    })

            loadVehicle()
        }

        // The Next action on the plate field calls performClick on the state row, which triggers
        // the throttled click subscription set up further down and so opens the jurisdiction
        // search.
        disposables.addDisposable(view.findViewById<TextInputEditText>(R.id.licensePlateEditText)
                                  .editorActions()
                                  .subscribe { action ->
                                      if (action == EditorInfo.IME_ACTION_NEXT) {
                                          view.findViewById<LinearLayout>(R.id.stateProvince).performClick()
                                      }
                                  })

        // The Done action on the nickname field hides the keyboard and then takes the same save
        // path as the save button.
        disposables.addDisposable(view.findViewById<TextInputEditText>(R.id.nicknameEditText)
                ?.editorActions()
                ?.subscribe { action ->
                    if (action == EditorInfo.IME_ACTION_DONE) {
                        view.findViewById<TextInputEditText>(R.id.nicknameEditText).hideKeyboard()
                        saveVehicle()
                    }
                })

        disposables.addDisposable(view.findViewById<LoadingButton>(R.id.loadingButtonSave).button?.throttledClicks()?.subscribe {
            saveVehicle()
        })

        disposables.addDisposable(view.findViewById<LinearLayout>(R.id.stateProvince)
                                  .throttledClicks()
                                  .subscribe {
                                      openJurisdictionSearch()
                                  })

        viewModel.loading.observe(this) {
            view.findViewById<LoadingButton>(R.id.loadingButtonSave)
                    ?.setLoading(it)
        }

        // Only the SERVER status has its own handling. Any other value clears the field errors and
        // is only logged.
        viewModel.errorStatus.observe(this) {
            when (it) {
                VehicleEditViewModel.ErrorStatus.SERVER -> showServerError()
                else -> {
                    clearErrors()
                    Logger.debug(VehicleEditController::class.java.simpleName + ": Unhandled Error")
                }
            }
        }

        // The label shows the jurisdiction's toString. validateInput later checks this label for
        // emptiness.
        viewModel.selectedJurisdiction.observe(this) {
            view.findViewById<TextView>(R.id.textViewState).text = it.toString()
        }
    }

    private fun loadVehicle() {
        vehicleId?.let {
            viewModel.fetchVehicle(it).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        it.data?.let {
                            populateFields(it)
                        }
                    }
                    Status.ERROR -> {
                        // A 404 means the vehicle no longer exists, so a deleted message is shown.
                        // Any other error falls back to data carried with the error, if present;
                        // otherwise a server error is shown.
                        if (it.error?.code == 404) {
                            showErrorMessage(R.string.error_vehicle_deleted)
                            registerRouterListener()
                        } else {
                            it.data?.let {
                                populateFields(it)
                            } ?: run {
                                showServerError()
                                registerRouterListener()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun populateFields(vehicle: Vehicle) {
        // Without a subdivision, the country code goes in the second slot and the third is null.
        // With one, the part after the first dash goes second and the country code third. For
        // example, "US-CA" gives "CA", and a subdivision with no dash gives "".
        val jurisdiction = if (vehicle.jurisdiction.subdivision == null) {
            JurisdictionModel(vehicle.jurisdiction.name, vehicle.jurisdiction.countryCode, null)
        } else {
            JurisdictionModel(vehicle.jurisdiction.name, vehicle.jurisdiction.subdivision.split("-").getOrElse(1) { "" }, vehicle.jurisdiction.countryCode)
        }
        // Selecting the jurisdiction updates the state label through the selectedJurisdiction
        // observer in onAttach.
        viewModel.selectJurisdiction(jurisdiction)

        view?.findViewById<TextInputEditText>(R.id.licensePlateEditText)?.setText(vehicle.licensePlateNumber)
        view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.setText(vehicle.nickname)
    }

    /**
     * Each call pushes a new search controller and adds another subscription to this controller's
     * disposables.
     */
    private fun openJurisdictionSearch() {
        val jurisdictionSearchController = JurisdictionSearchController.newInstance(args.getString("COUNTRY_CODE"))
        router.pushController(
                RouterTransaction.with(jurisdictionSearchController).withTransition(false)
        )

        // On a pick, the keyboard is shown and focus moves to the nickname field, the next input
        // after the state. The jurisdiction is stored, and registerRouterListener is called on the
        // search controller.
        val disposable = jurisdictionSearchController.selections().subscribe {
            view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.showKeyboard()
            viewModel.selectJurisdiction(it)
            jurisdictionSearchController.registerRouterListener()
            view?.findViewById<TextInputEditText>(R.id.nicknameEditText)?.requestFocus()
        }
        disposables.addDisposable(disposable)
    }

    /**
     * Resets the plate error, the state error text and the divider colour, undoing what
     * validateInput sets.
     */
    private fun clearErrors() {
        view?.findViewById<TextInputLayout>(R.id.textInputLayoutLicensePlate)?.error = null
        view?.findViewById<TextView>(R.id.textViewStateError)?.text = null
        view?.findViewById<View>(R.id.viewStateDivider)?.setBackgroundColor(
                ContextCompat.getColor(activity as Context, R.color.colorControlNormal))
    }

    /**
     * Only runs when a country code was passed. Each successful jurisdictions load selects a
     * default from that code and the optional STATE argument.
     */
    private fun observeCountry() {
        val countryCode = args.getString("COUNTRY_CODE")
        countryCode?.let { code ->
            viewModel.jurisdictions.observe(this) {
                if (it?.status == Status.SUCCESS) {
                    viewModel.selectDefaultJurisdiction(code, args.getString("STATE"))
                }
            }
        }
    }

    /**
     * Hides the keyboard when the screen is destroyed, so it does not stay open after the form
     * goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        observeCountry()
        // A missing activity throws, so the shared view model is assigned whenever this method
        // completes.
        vehicleSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }
}
