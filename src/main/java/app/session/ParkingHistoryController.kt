/*
 * Serves two screens, chosen by the SESSION_ID argument. A positive id shows one session's
 * details, driven by SessionViewModel's view state; any other value shows the history list,
 * observed directly from SessionRepository. In detail mode, buttons call the view model, and
 * render consumes one-time results for stop, receipts, the validation code and the e-mail update,
 * reloading the session after a stop. The user last seen in the view state decides whether
 * receipts need an address first. askForEmail records that choice in receiptsAfterEmail, so render
 * can send the receipts once the e-mail update succeeds. Each history row pushes a detail instance
 * of this controller.
 */
package app.session

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.emailentry.EmailEntryDialog
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.TimeFormatter
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import extensions.visibleOrGone
import extensions.withTransition
import helpers.isValidEmail
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import vehicle.PlateFormatter
import org.threeten.bp.ZoneId
import rate.AddTimeFragment
import toast.ToastPresenter
import toast.ToastSurface
import tracking.ScreenTracker
import util.AppClock
import javax.inject.Inject

/**
 * A parking session's details (when opened with a session id): where, for what and until when,
 * with stop, add-time, a validation code and receipts to the user's address (asked for in the
 * e-mail entry dialog where there is none); without an id, the list of past sessions, each opening
 * its details.
 */
class ParkingHistoryController(args: Bundle) : PaymentScreenController(args) {

    companion object {
        private const val SESSION_ID = "SESSION_ID"
        private const val IS_APP_USING_V3_RATEPICKER = "IS_APP_USING_V3_RATEPICKER"

        /**
         * A non-positive id with detail false is stored as 0, which selects the history screen.
         * For example, -1 becomes 0. With detail = true, -1 is kept, but only ids above 0 open
         * details, so it still shows history.
         */
        fun newInstance(sessionId: Long, detail: Boolean = false, useV3RatePicker: Boolean = false) = ParkingHistoryController(Bundle().apply {
            putLong(SESSION_ID, if (detail || sessionId > 0) sessionId else 0)
            putBoolean(IS_APP_USING_V3_RATEPICKER, useV3RatePicker)
        })
    }

    @Inject
    lateinit var viewModel: SessionViewModel

    @Inject
    lateinit var sessionRepository: SessionRepository

    /**
     * Read from args on every access, so the screen name, the layout and the content choices below
     * all test the same stored value.
     */
    private val sessionId get() = args.getLong(SESSION_ID)

    private var user: User? = null

    private var emailDialog: EmailEntryDialog? = null

    /** Whether the receipts go out once the address asked for is saved. */
    private var receiptsAfterEmail = false

    /**
     * Uses the same sessionId > 0 test as createView and onViewCreated, so the tracked name, the
     * layout and the content always agree.
     */
    override fun getScreenName() = if (sessionId > 0) "session_details" else "parking_history"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(if (sessionId > 0) R.layout.view_session_detail else R.layout.view_parking_history, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // resources is null while the controller has no activity, and the title is empty then.
        val title = resources?.getString(if (sessionId > 0) R.string.session_details else R.string.parking_history) ?: ""
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true, label = title)
        if (sessionId > 0) showDetails(view) else showHistory(view)
    }

    private fun showDetails(view: View) {
        viewModel.refreshOperatorLogin(view.context)
        // The view state is observed first, then the session and user are requested, so render
        // handles both as they arrive.
        viewModel.getViewState().observe(this) { render(view, it) }
        viewModel.loadSession(sessionId)
        viewModel.loadUser()
        view.findViewById<View>(ViewIds.stopParkingButton).setOnClickListener { confirmStop() }
        view.findViewById<View>(ViewIds.receiptsButton).setOnClickListener {
            // Decided at click time from the user that render last stored. Until a user has
            // arrived, user is null, so the e-mail dialog opens with receipts set to follow.
            if (user?.email.isNullOrEmpty()) askForEmail(true) else viewModel.sendReceipts()
        }
        // Changing the address from here never sends receipts afterwards.
        view.findViewById<View>(R.id.changeEmailButton).setOnClickListener { askForEmail(false) }
        view.findViewById<View>(R.id.validationApplyButton).setOnClickListener {
            // The trimmed code is sent as it is, even when empty. The result comes back as
            // addValidationRequest in render.
            viewModel.submitValidationCode(view.findViewById<EditText>(R.id.validationCodeEditText).text.toString().trim())
        }
        view.findViewById<View>(ViewIds.sessionAddTimeButton).setOnClickListener {
            // The v3 picker is only in the extend-session screen; otherwise the add-time sheet
            // opens over this page.
            if (args.getBoolean(IS_APP_USING_V3_RATEPICKER)) activity?.openControllerScreen(ControllerType.EXTEND_SESSION_CONTROLLER) {
                // This literal key has the same value as the SESSION_ID constant, and the flag is
                // always true on this branch.
                putExtra("SESSION_ID", sessionId)
                putExtra(IS_APP_USING_V3_RATEPICKER, true)
            } else (activity as? AppCompatActivity)?.supportFragmentManager?.beginTransaction()
                ?.add(android.R.id.content, AddTimeFragment.newInstance(sessionId), "ADD_TIME_FRAGMENT")?.commit()
        }
    }

    private fun render(view: View, state: SessionViewModel.ViewState) {
        // The session is peeked, not consumed, so every state emission rebinds its data. Only an
        // error with no data is consumed, so its message shows once.
        state.session?.peekContent()?.let { resource ->
            resource.data?.let { bind(view, it) }
            if (resource.status == Status.ERROR && resource.data == null) state.session.getContentIfNotHandled()?.let { showServerError() }
        }
        // Each request result below is taken with getContentIfNotHandled, so a repeated emission
        // of the same state does not repeat its toast or error.
        state.stopParkingRequest?.getContentIfNotHandled()?.let { result ->
            when (result.status) {
                Status.SUCCESS -> {
                    toast(R.string.parking_stopped)
                    // Loading the session again lets bind recompute whether it is still running,
                    // which decides the stop, add-time and validation controls.
                    viewModel.loadSession(sessionId)
                }
                Status.ERROR -> showError(result)
                else -> {}
            }
        }
        state.receiptRequest?.getContentIfNotHandled()?.let { result ->
            when (result.status) {
                Status.SUCCESS -> toast(R.string.receipts_sent)
                Status.ERROR -> showError(result)
                else -> {}
            }
        }
        state.addValidationRequest?.getContentIfNotHandled()?.let { result ->
            val layout = view.findViewById<TextInputLayout>(R.id.validationTextInputLayout)
            when (result.status) {
                Status.SUCCESS -> {
                    layout.error = null
                    view.findViewById<EditText>(R.id.validationCodeEditText).text = null
                    toast(R.string.validation_code_applied)
                }
                // Errors show under the code field rather than as a toast. A success clears that
                // error and empties the field.
                Status.ERROR -> layout.error = result.serverMessage ?: view.context.getString(R.string.server_error)
                else -> {}
            }
        }
        // Peeked, so the stored user and the receipts address line update on every state. An empty
        // e-mail is treated the same as none.
        state.user?.peekContent()?.data?.let { user ->
            this.user = user
            view.findViewById<TextView>(R.id.receiptsEmailText).text = user.email?.takeIf { it.isNotEmpty() }
                ?.let { view.context.getString(R.string.receipts_email, it) } ?: view.context.getString(R.string.receipts_no_email)
        }
        state.updateEmailRequest?.getContentIfNotHandled()?.let { result ->
            emailDialog?.showProgress(result.status == Status.LOADING)
            when (result.status) {
                Status.SUCCESS -> {
                    emailDialog?.dismiss()
                    // receiptsAfterEmail holds the choice made by the askForEmail call that opened
                    // this dialog.
                    if (receiptsAfterEmail) viewModel.sendReceipts()
                }
                Status.ERROR -> emailDialog?.showEmailError(result.serverMessage ?: view.context.getString(R.string.server_error))
                else -> {}
            }
        }
    }

    /**
     * The e-mail entry dialog: a valid address is saved to the user (then the receipts go out if
     * they waited for it); anything else shows its error there.
     */
    private fun askForEmail(thenSendReceipts: Boolean) {
        // Without an attached activity, no dialog opens and the flag keeps its previous value.
        val activity = activity ?: return
        receiptsAfterEmail = thenSendReceipts
        // Each call replaces the reference, so render's progress, error and dismiss calls reach
        // the dialog opened last.
        emailDialog = EmailEntryDialog(activity, object : EmailEntryDialog.EmailEntryListener {
            override fun onSubmit(email: String) {
                // isValidEmail is checked on the device first, so only addresses that pass reach
                // updateEmail. Server rejections come back through render.
                if (isValidEmail(email)) viewModel.updateEmail(email)
                else emailDialog?.showEmailError(activity.getString(R.string.error_invalid_email_address))
            }

            override fun onCancel() {}
        }).apply { show() }
    }

    private fun bind(view: View, session: Session) {
        val context = view.context
        // Uses the zone's own time zone id when it has one, otherwise the device's. ZoneId.of
        // throws on an id it cannot parse.
        val zoneId = session.zone.timeZone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
        // Running means the end is strictly after AppClock's now. A session ending at 10:30 is
        // running at 10:29 and has ended at 10:30.
        val running = session.endTime.isAfter(AppClock.now())
        view.findViewById<TextView>(ViewIds.sessionZoneText).text =
            context.getString(R.string.card_zone_label, viewModel.resolveLocationPhrase(context), session.zone.number)
        view.findViewById<TextView>(ViewIds.sessionZoneName).text = session.zone.name
        view.findViewById<TextView>(ViewIds.sessionTimeText).text = ViewUtils.formatTimeRange(session.startTime, context, session.endTime)
        view.findViewById<TextView>(ViewIds.sessionEndText).text = context.getString(
            if (running) R.string.session_end else R.string.session_ended) + " " + TimeFormatter.formatEndTime(session.endTime, context, zoneId)
        view.findViewById<TextView>(ViewIds.sessionVehicleText).text =
            session.space?.let { context.getString(R.string.space_format, it.number) } ?: session.vehicle?.let { PlateFormatter.format(it) } ?: ""
        // Stop and add-time need both a running session and the zone's setting. The validation row
        // needs only a running session.
        view.findViewById<View>(ViewIds.stopParkingButton).visibleOrGone(running && session.zone.settings.stopParkingEnabled)
        view.findViewById<View>(ViewIds.sessionAddTimeButton).visibleOrGone(running && session.zone.settings.extensionsEnabled)
        view.findViewById<View>(R.id.validationRow).visibleOrGone(running)
    }

    private fun confirmStop() {
        // Stopping happens only from the positive button. The negative button just closes the
        // dialog.
        AlertDialog.Builder(activity)
            .setMessage(R.string.stop_parking_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.stop_parking) { _, _ -> viewModel.stopParking() }
            .show()
    }

    private fun showHistory(view: View) {
        val adapter = HistoryAdapter()
        view.findViewById<RecyclerView>(ViewIds.historyList).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        val empty = view.findViewById<TextView>(ViewIds.historyEmptyText)
        // Observes the repository directly, not the view model. A resource without data leaves the
        // rows from earlier data in place.
        sessionRepository.getAll().observe(this) { resource ->
            resource.data?.let { adapter.sessions = it }
            // The empty text shows only once loading has ended with no rows. An error with cached
            // rows keeps the list and shows no error.
            empty.visibleOrGone(resource.status != Status.LOADING && resource.data.isNullOrEmpty())
            if (resource.status == Status.ERROR && resource.data.isNullOrEmpty()) showServerError()
        }
    }

    private fun openDetails(session: Session) {
        // Pushes a new instance with detail = true and this screen's rate-picker flag, so the
        // details screen opens the same add-time flow.
        router.pushController(RouterTransaction.with(newInstance(session.id, true, args.getBoolean(IS_APP_USING_V3_RATEPICKER))).withTransition())
    }

    /**
     * The server's own message (the "message" of its JSON answer) where it gave one.
     */
    private fun showError(result: Resource<*>) {
        // With no server message, the generic server error is shown instead.
        result.serverMessage?.let { showErrorMessage(it) } ?: showServerError()
    }

    private fun toast(message: Int) {
        // Nothing shows once the controller has lost its activity.
        activity?.let { ToastPresenter(it).surface(ToastSurface.of(it.getString(message))).show() }
    }

    private inner class HistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each assignment redraws the whole list through notifyDataSetChanged, since the
         * repository delivers complete lists.
         */
        var sessions: List<Session> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = sessions.size

        /**
         * Holders are anonymous and keep no view references, so onBindViewHolder looks up the text
         * views on every bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_history_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val session = sessions[position]
            val context = holder.itemView.context
            holder.itemView.findViewById<TextView>(ViewIds.historyZoneText).text =
                context.getString(R.string.card_zone_label, session.zone.name ?: "", session.zone.number)
            holder.itemView.findViewById<TextView>(ViewIds.historyTimeText).text =
                "${session.startTime.toLocalDate()}  ${ViewUtils.formatTimeRange(session.startTime, context, session.endTime)}"
            // The listener captures this row's session, so a holder reused for another position
            // gets a new listener on rebind.
            holder.itemView.setOnClickListener { openDetails(session) }
        }
    }
}
