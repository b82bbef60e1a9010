/*
 * Shows the account's screens as a menu; each row displays a title string and, on tap, opens its
 * controller type through openControllerScreen. The entries list alone fixes the order of the rows
 * and which controller each one opens. The adapter only reads that list by position, so the menu
 * is built once and never updated.
 */
package account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.openControllerScreen
import app.styleable.ViewIds
import app.ui.BaseController
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType

/**
 * The account page of the main pager: a menu of the account's screens, each opened in the
 * controller activity.
 */
class AccountScreen : BaseController() {

    override val controllerKey = "account"

    /**
     * Pairs of title string resource and controller type, in display order; adding a pair adds a
     * row with no other change, and reordering pairs reorders the rows.
     */
    private val entries = listOf(
        R.string.profile to ControllerType.ACCOUNT_CONTROLLER,
        R.string.payment_methods to ControllerType.PAYMENT_CONTROLLER,
        R.string.vehicles to ControllerType.VEHICLES_CONTROLLER,
        R.string.parking_history to ControllerType.PARKING_HISTORY_CONTROLLER,
        R.string.support to ControllerType.SUPPORT_CONTROLLER,
        R.string.resources_label to ControllerType.RESOURCES_CONTROLLER,
        R.string.settings to ControllerType.SETTINGS_CONTROLLER
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.accountMenu).apply {
            layoutManager = LinearLayoutManager(context)
            // One adapter serves the screen's whole life; entries never change, so it is never
            // notified.
            adapter = MenuAdapter()
        }
    }

    private inner class MenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_menu_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (title, type) = entries[position]
            holder.itemView.findViewById<TextView>(R.id.title).setText(title)
            // When activity is null the tap does nothing; otherwise the controller type of this
            // row is opened.
            holder.itemView.setOnClickListener { activity?.openControllerScreen(type) }
        }
    }
}
