package app.styleable

import com.parkgenius.ParkGenius.R

/**
 * The view ids the screens look up, by the names they use.
 */
object ViewIds {
    val buttonCancel = R.id.buttonCancel
    val buttonClear = R.id.buttonClear
    val buttonConfirm = R.id.buttonConfirm
    val clearButton = R.id.clearButton
    val codeField = R.id.codeField
    val codeInput = R.id.codeInput
    val emailEditText = R.id.emailEditText
    val emailInputLayout = R.id.emailInputLayout
    val errorText = R.id.errorText
    val instructions = R.id.instructions
    val languageText = R.id.languageText
    val loginButton = R.id.loginButton
    val mfaButton = R.id.mfaButton
    val phoneButton = R.id.phoneButton
    val phoneButtonLayout = R.id.phoneButtonLayout
    val progressBar = R.id.progressBar
    val toolbar = R.id.toolbar
    val verifyButton = R.id.verifyButton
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
    val recyclerView = R.id.recyclerView
    val leftImage = R.id.leftImage
    val rightImage = R.id.rightImage
    val sceneRoot = R.id.sceneRoot
    val throbImage = R.id.throbImage
    val upgradeDescription = R.id.upgradeDescription
    val updateButton = R.id.updateButton
    val feeLabel = R.id.feeLabel
    val feeAmount = R.id.feeAmount
    val detailItems = R.id.detailItems
    val zoneNameLabel = R.id.zoneNameLabel
    val zoneName = R.id.zoneName
    val zoneNumberLabel = R.id.zoneNumberLabel
    val zoneNumber = R.id.zoneNumber
    val spaceOrLPNLabel = R.id.spaceOrLPNLabel
    val spaceOrLPN = R.id.spaceOrLPN
    val endTime = R.id.endTime
    val selectorIcon = R.id.selectorIcon
    val selectorTitle = R.id.selectorTitle
    val selectorSubtitle = R.id.selectorSubtitle
    val selectorCaret = R.id.selectorCaret
}
