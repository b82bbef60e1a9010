/*
 * Shows one parking zone's name, address, number, information and open or closed status with its
 * notices, and closes itself when either load fails. newInstance packs the zone id and location
 * type into the argument bundle. onViewCreated subscribes to the view model's zone and
 * availability streams and then hands it the id. Each stream's SUCCESS result fills its own part
 * of the layout independently, and both share one error path that shows a toast and pops the
 * screen.
 */
package zone.detail

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer

import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import tracking.ScreenTracker

class ZoneDetailFragment(arguments: Bundle) : PaymentScreenController(arguments) {

    private var screenName = "zone_info"

    companion object {

        /**
         * The bundle keys must match the ones read back in onViewCreated and showZone.
         */
        fun newInstance(zoneId: Long, locationType: String): ZoneDetailFragment {
            val bundle = Bundle().apply {
                putLong("ZONE_ID", zoneId)
                putString("LOCATION_TYPE", locationType)
            }
            return ZoneDetailFragment(bundle)
        }
    }

    override fun getScreenName() = screenName

    override fun initServices() {
        super.initServices()
        // The view model is injected here, after the base services start and before
        // onViewCreated observes it.
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        View.inflate(activity, R.layout.view_zone_detail, null)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Observers are attached before the id is set, so the switchMap streams start their loads
        // only once they have both an observer and an id.
        viewModel.zone.observe(this, Observer { resource -> handleZone(resource) })
        viewModel.availability.observe(this, Observer { resource -> handleAvailability(resource) })

        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { v -> onCloseClicked(v) }

        val zoneId = args.getLong("ZONE_ID")
        viewModel.setZoneId(zoneId)
    }

    /**
     * This must be assigned before onViewCreated runs, or the lateinit access throws.
     */
    lateinit var viewModel: ZoneViewModel

    private fun onCloseClicked(v: View) {
        router.popController(this)
    }

    private fun handleZone(resource: Resource<Zone>?) {
        // A LOADING or null resource matches no branch and leaves the view unchanged.
        when {
            resource?.status == Status.SUCCESS -> showZone(resource.data)
            resource?.status == Status.ERROR -> showErrorAndClose()
        }
    }

    private fun handleAvailability(resource: Resource<ZoneAvailability>?) {
        when {
            resource?.status == Status.SUCCESS -> { showAvailability(resource.data) }
            resource?.status == Status.ERROR -> showErrorAndClose()
        }
    }

    private fun showZone(zone: Zone?) {
        if (zone != null) {
            val locationType = args.getString("LOCATION_TYPE")
            // The location type from newInstance is passed as a format argument, so the label
            // wording follows the kind of location being shown.
            view?.findViewById<TextView>(R.id.zoneAddressLabel)?.text = activity?.getString(R.string.location_type_address, locationType) ?: activity?.getString(R.string.address)
            view?.findViewById<TextView>(R.id.zoneNumberLabel)?.text = activity?.getString(R.string.location_type_number, locationType) ?: activity?.getString(R.string.number)
            view?.findViewById<TextView>(R.id.zoneInformationTitle)?.text = activity?.getString(R.string.location_type_information, locationType) ?: activity?.getString(R.string.information)
            view?.findViewById<TextView>(R.id.zoneName)?.text = zone.name
            view?.findViewById<TextView>(R.id.zoneAddress)?.text = zone.location.address
            view?.findViewById<TextView>(R.id.zoneNumber)?.text = zone.number
            // The info text is treated as HTML, and LinkMovementMethod makes its links tappable; a
            // null value shows a fixed no-info string instead.
            val zoneDetailText = zone.info
            if (zoneDetailText != null) {
                val detailView = view?.findViewById<TextView>(R.id.zoneInformationDetail)
                detailView?.movementMethod = LinkMovementMethod.getInstance()
                detailView?.text = HtmlCompat.fromHtml(zoneDetailText, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                view?.findViewById<TextView>(R.id.zoneInformationDetail)?.text = resources?.getString(R.string.no_zone_info)
            }
        }
    }

    private fun showAvailability(availability: ZoneAvailability?) {
        if (availability != null) {
            val openState: String?
            val colorId: Int
            if (availability.isOpen) {
                openState = resources?.getString(R.string.open)
                colorId = R.color.success
            } else {
                openState = resources?.getString(R.string.closed)
                colorId = R.color.error
            }
            // Empty messages are dropped, and the rest are joined with HTML line breaks. For
            // example, messages "A", "" and "B" give "A<br>B". A null list, or one where every
            // message is empty, gives "", which hides the card below.
            val notificationString = availability.notifications?.filter { notification -> notification.message.isNotEmpty() }?.fold("") { s, notification ->
                if (s == "") s + notification.message else s + "<br>" + notification.message
            } ?: ""
            view?.findViewById<TextView>(R.id.message)?.text = HtmlCompat.fromHtml(notificationString, HtmlCompat.FROM_HTML_MODE_LEGACY)
            view?.findViewById<TextView>(R.id.message)?.movementMethod = LinkMovementMethod.getInstance()

            view?.findViewById<TextView>(R.id.statusState)?.text = openState


            // Shown only when a message survived the filter above.
            view?.findViewById<CardView>(R.id.notification)?.visibility = if (notificationString.isNotEmpty()) View.VISIBLE else View.GONE
            // The color lookup uses applicationContext!!, so it throws if the screen has no
            // context at this point.
            view?.findViewById<TextView>(R.id.statusState)?.setTextColor(ContextCompat.getColor(applicationContext!!, colorId))
        }
    }

    /**
     * Both handlers use this, so a failure in either the zone or the availability stream ends the
     * screen.
     */
    private fun showErrorAndClose() {
        Toast.makeText(activity, resources?.getString(R.string.zone_availability_error), Toast.LENGTH_LONG).show()
        router.popController(this)
    }
}
