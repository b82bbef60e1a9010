package app.styleable

import com.parkgenius.ParkGenius.R

/**
 * The view ids the screens look up, by the names they use.
 */
object ViewIds {
    val optionTextView = R.id.optionTextView
    val optionIconView = R.id.optionIconView
    val accountMenu = R.id.accountMenu
    val activeSessionView = R.id.activeSessionView
    val activeSessionsList = R.id.activeSessionsList
    val addTimeButton = R.id.addTimeButton
    val appBar = R.id.appBar
    val countryFlag = R.id.countryFlag
    val countryListToolbar = R.id.countryListToolbar
    val countryName = R.id.countryName
    val countryRecyclerView = R.id.countryRecyclerView
    val countrySelectedMark = R.id.countrySelectedMark
    val endTimeText = R.id.endTimeText
    val historyEmptyText = R.id.historyEmptyText
    val historyList = R.id.historyList
    val historyTimeText = R.id.historyTimeText
    val historyZoneText = R.id.historyZoneText
    val licensePlate = R.id.licensePlate
    val noSessionsText = R.id.noSessionsText
    val quickParkTime = R.id.quickParkTime
    val receiptsButton = R.id.receiptsButton
    val remainingTimeText = R.id.remainingTimeText
    val scrollView = R.id.scrollView
    val sessionAddTimeButton = R.id.sessionAddTimeButton
    val sessionCard = R.id.sessionCard
    val sessionChild = R.id.sessionChild
    val sessionEndText = R.id.sessionEndText
    val sessionTimeText = R.id.sessionTimeText
    val sessionVehicleText = R.id.sessionVehicleText
    val sessionZoneName = R.id.sessionZoneName
    val sessionZoneText = R.id.sessionZoneText
    val shadow = R.id.shadow
    val spaceVehicleText = R.id.spaceVehicleText
    val stopParkingButton = R.id.stopParkingButton
    val textView = R.id.textView
    val vehicleItem = R.id.vehicleItem
    val vehicleList = R.id.vehicleList
    val vehicleText = R.id.vehicleText
    val vehicleTitle = R.id.vehicleTitle
    val zoneText = R.id.zoneText
}
