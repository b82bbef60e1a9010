/*
 * Renders one row's sessions as horizontal cards, using one view holder kind for every position:
 * the fixed type passed in, or the loading kind when none is given. An active-session card
 * computes the seconds left from the session's end time. It then subscribes to the shared time
 * subject, so each emitted time recomputes that count and redraws the remaining-time text,
 * background and add-time button. Quick-park, no-sessions and loading cards are static once bound,
 * and card clicks go to the click subject.
 */
package app.session.active

import app.session.active.ActiveSessionsModel.SessionClickEvent
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import io.parking.core.data.session.Session
import vehicle.PlateFormatter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import app.ui.dialog.TimeFormatter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import app.session.ViewUtils
import util.AppClock

class SessionsAdapter(private val fixedItemType: Int?,
                      private val sessions: List<Session>?,
                      private val headerText: String?,
                      val settings: SettingsProvider?,
                      val clickSubject: PublishSubject<SessionClickEvent>?,
                      val timeSubject: PublishSubject<OffsetDateTime>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * With no session list there is still one position, so the loading or no-sessions card appears
   * once.
   */
  override fun getItemCount(): Int {
    return sessions?.size ?: 1
  }

  /**
   * Every position gets the same type, so a row never mixes card kinds.
   */
  override fun getItemViewType(position: Int): Int {
    return fixedItemType ?: 4
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Types 2 and 3 read the session at this position, which is null when the list is null; type 1
    // shows the header text.
    when (holder.itemViewType) {
      2 -> (holder as ActiveSessionItemViewHolder).bind(sessions?.get(position))
      3 -> (holder as QuickParkViewHolder).bind(sessions?.get(position))
      1 -> (holder as NoSessionsViewHolder).bind(headerText)
      4 -> (holder as LoadingViewHolder).bind()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val holder: RecyclerView.ViewHolder
    when (viewType) {
      2 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_active_session, parent, false)
        holder = ActiveSessionItemViewHolder(view)
      }
      3 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_quick_park, parent, false)
        holder = QuickParkViewHolder(view)
      }
      4 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_loading, parent, false)
        holder = LoadingViewHolder(view)
      }
      else -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_no_active_sessions, parent, false)
        holder = NoSessionsViewHolder(view)
      }
    }

    return holder
  }

  class NoSessionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(text: String?) {
      itemView.findViewById<TextView>(ViewIds.noSessionsText).text = text
      itemView.findViewById<NestedScrollView>(ViewIds.scrollView).setOnTouchListener { v, _ ->
        // Keeps the parent from intercepting touches meant for the scroll view.
        v.parent.requestDisallowInterceptTouchEvent(true)
        // Returning false leaves the touch to the scroll view itself, so it still scrolls.
        return@setOnTouchListener false
      }

      itemView.findViewById<NestedScrollView>(ViewIds.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
        val shadow = itemView.findViewById<View>(ViewIds.shadow)

        // The shadow shows only while the content is scrolled away from the top.
        if (scrollY == 0) shadow.visibility = View.INVISIBLE else shadow.visibility = View.VISIBLE
      })
    }

  }
  
  inner class QuickParkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(session: Session?) {
      val context = itemView.context.resources
      var endTime: OffsetDateTime? = null

      // The purchased end time is used only when the showPurchasedEndTime flag is on and it falls
      // after the start. For example, start 10:00 with purchased end 11:00 shows 11:00, while a
      // purchased end of 9:59 falls back to endTime.
      session?.purchasedEndTime?.let {
        if (settings?.settingsRepository?.currentSettings?.featureFlags?.showPurchasedEndTime == true) {
          if (it.isAfter(session.startTime)) {
            endTime = session.purchasedEndTime
          }
        }
      }

      if (endTime == null){
        endTime = session?.endTime
      }
      
      val space = context?.getString(R.string.space) ?: "Space"
      val zoneName = settings?.getZoneNameOrDefault(itemView.context)

      val startTime = session?.startTime
      val end = endTime
      // Cleared unless both ends are known, so a reused holder keeps no old range.
      itemView.findViewById<TextView>(ViewIds.quickParkTime).text = if (end != null && startTime != null) {
        ViewUtils.formatTimeRange(startTime, itemView.context, end)
      } else {
        null
      }

      itemView.findViewById<TextView>(ViewIds.vehicleText).text = session?.vehicle
          ?.let{ PlateFormatter.format(it) }
          ?: "$space ${session?.space?.number}"

      itemView.findViewById<TextView>(ViewIds.zoneText).text = "${zoneName} ${session?.zone?.number}"

      // Unlike the active card, this event carries the whole session, which may be null.
      itemView.setOnClickListener {
        clickSubject?.onNext(SessionClickEvent(SessionClickEvent.ClickType.QUICK_PARK, session))
      }
    }
  }

  /**
   * Inner so it can read the adapter's settings and subjects; its fields persist across rebinds of
   * the same holder.
   */
  inner class ActiveSessionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var tickSubscription: Disposable? = null
    /**
     * Set for the bound session as it binds, then by each tick.
     */
    private var remainingSeconds: Long = 0
    // The background's layout as inflated, which an ended session's full-card background replaces.
    private val backgroundLayoutParams = itemView.findViewById<View>(ViewIds.cardBackground).layoutParams
    private val secondsPerMinute = 60
    /**
     * Colour last applied to the card, so updateBackground restyles only when the sign of the
     * remaining time changes; black matches neither colour, so the first tick always applies one.
     */
    private var backgroundRes: Int = android.R.color.black
    /**
     * Read once when the holder is created, not on each bind.
     */
    private var cityName: String? = settings?.getZoneNameOrDefault(itemView.context)

    /**
     * A null session changes nothing. The remaining-time text and background are first drawn by
     * the first tick, not here.
     */
    fun bind(session: Session?) {
      session?.let { sessionItem ->
        remainingSeconds = secondsBetween(sessionItem.endTime, sessionItem.zone.timeZone ?: ZoneId.systemDefault().id, AppClock.now())
        // Labels and click listeners are set only when a click subject exists.
        clickSubject?.run {
          bindSession(sessionItem, this)
        }

        // The holder's ticks for the session it showed before stop here.
        tickSubscription?.dispose()
        tickSubscription = timeSubject?.let {
          // Each emitted time recomputes the seconds left for this session and redraws the card,
          // so the countdown moves only as often as the subject emits.
          it.subscribe(Consumer { timeSubject ->
            remainingSeconds = secondsBetween(sessionItem.endTime, sessionItem.zone.timeZone ?: ZoneId.systemDefault().id, timeSubject)
            updateBackground(sessionItem.endTime)
          })
        }
      }
    }

    private fun bindSession(session: Session,
                            clickListener: PublishSubject<SessionClickEvent>) {
      val detailsText = TimeFormatter.formatEndTime(session.endTime,  itemView.context, ZoneId.of(session.zone.timeZone))
      val time = TimeFormatter.formatEndTime(session.endTime,  itemView.context, ZoneId.of(session.zone.timeZone))
      val title = SpannableString(time)
      // The formatted end time is shrunk to half size from its first "on" to the end. The span
      // ends at detailsText's length, which equals the title's because both come from the same
      // call.
      val smallTextStart = title.toString().indexOf("on")
      if (smallTextStart != -1) {
        title.setSpan(RelativeSizeSpan(.50f), smallTextStart, detailsText.length, 0)
      }
      itemView.findViewById<TextView>(ViewIds.endTimeText).text = title
      itemView.findViewById<TextView>(ViewIds.endTimeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
      itemView.findViewById<TextView>(ViewIds.zoneText).text = itemView.context.resources.getString(R.string.card_zone_label, cityName, session.zone.number)
      itemView.findViewById<TextView>(ViewIds.remainingTimeText).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))

      val spaceVehicle: CharSequence? = when {
        session.space?.number != null -> itemView.context.resources.getString(R.string.space_format,
                session.space?.number)
        session.vehicle?.nickname != null -> session.vehicle?.nickname
        else -> session.vehicle?.licensePlateNumber
      }

      itemView.findViewById<TextView>(ViewIds.spaceVehicleText).text = if (!spaceVehicle.isNullOrEmpty()) {
        itemView.context.resources.getString(R.string.active_session_space_vehicle, spaceVehicle)
      } else null
      // Shown again before the single-zone check, because an earlier single-zone bind may have
      // hidden it.
      itemView.findViewById<TextView>(ViewIds.spaceVehicleText).visibility = View.VISIBLE
      // Single zones move the space or vehicle text into the zone line and hide the separate line.
      if (session.zone.type == "single") {
        itemView.findViewById<TextView>(ViewIds.zoneText).text = itemView.findViewById<TextView>(ViewIds.spaceVehicleText).text
        itemView.findViewById<TextView>(ViewIds.spaceVehicleText).visibility = View.GONE
      }
      itemView.findViewById<TextView>(ViewIds.addTimeButton).background?.alpha = 216
      itemView.findViewById<TextView>(ViewIds.addTimeButton).setOnClickListener {
        // remainingSeconds is read at click time, so once ticks take it to zero or below, the
        // button stops emitting.
        if (remainingSeconds > 0) {
          clickListener.onNext(SessionClickEvent(SessionClickEvent.ClickType.ADD_TIME, session.id))
        }
      }

      itemView.findViewById<CardView>(ViewIds.sessionCard).setOnClickListener {
        clickListener.onNext(SessionClickEvent(SessionClickEvent.ClickType.SESSION_DETAIL_REQ, session.id))
      }

      // Hidden once the session is past its end or when the zone disallows extensions; at exactly
      // zero only the extensions flag decides.
      itemView.findViewById<TextView>(ViewIds.addTimeButton).visibility = if (remainingSeconds < 0) {
        View.GONE
      } else {
        if (session.zone.settings.extensionsEnabled) {
          View.VISIBLE
        } else {
          View.GONE
        }
      }
    }

    private fun secondsBetween(endTime: OffsetDateTime, zone: String, now: OffsetDateTime): Long {
      // Both instants move into the same zone, which leaves the difference unchanged. It is
      // positive before the end and negative after: end 10:05:30 and now 10:00:00 give 330.
      val end = endTime.atZoneSameInstant(ZoneId.of(zone))
      val current = now.atZoneSameInstant(ZoneId.of(zone))
      return ChronoUnit.SECONDS.between(current, end)
    }

    private fun updateBackground(time: OffsetDateTime) {
      // Positive seconds switch to accent with the inflated layout; zero or less switch to a
      // full-card onPrimaryVariant background with the add-time button hidden. Later ticks on the
      // same side skip the restyle.
      when {
        remainingSeconds > 0 -> {
          if (backgroundRes != R.color.accent) {
            itemView.findViewById<View>(ViewIds.cardBackground).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.accent))
            itemView.findViewById<View>(ViewIds.cardBackground).layoutParams = backgroundLayoutParams
            itemView.findViewById<TextView>(ViewIds.addTimeButton).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.accent))
            itemView.findViewById<TextView>(ViewIds.addTimeButton).background?.alpha = 216
            backgroundRes = R.color.accent
          }
        }
        else -> if (backgroundRes != R.color.onPrimaryVariant) {
          itemView.findViewById<View>(ViewIds.cardBackground).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.onPrimaryVariant))
          itemView.findViewById<View>(ViewIds.cardBackground).layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
          itemView.findViewById<TextView>(ViewIds.addTimeButton).visibility = View.GONE
          backgroundRes = R.color.onPrimaryVariant
        }
      }
      itemView.findViewById<TextView>(ViewIds.remainingTimeText).text = formatRemaining(remainingSeconds,time)
      itemView.findViewById<TextView>(ViewIds.remainingTimeText).invalidate()
      itemView.findViewById<CardView>(ViewIds.sessionCard).invalidate()
      itemView.findViewById<TextView>(ViewIds.addTimeButton).invalidate()
    }

    fun formatRemaining(seconds: Long, endTime: OffsetDateTime): String {
      return if (seconds > 0) {
        // Formats from the current clock, not from the tick's time.
        ViewUtils.formatTimeLeft(AppClock.now(), itemView.context, endTime)
      } else {
        // Integer division floors the elapsed minutes: -150 seconds gives 2, and less than a
        // minute past the end gives 0.
        val endedMins = (seconds * -1) / secondsPerMinute
        val minString = itemView.context.resources.getQuantityString(R.plurals.minuteStr, endedMins.toInt())
        return itemView.context.resources.getString(R.string.session_ended_mins_ago, endedMins, minString)
      }
    }
  }
  
  class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Nothing to bind; the loading layout is shown as inflated.
     */
    fun bind() {
    
    }
  }
}
