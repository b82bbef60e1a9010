package app.styleable

import com.parkgenius.ParkGenius.R

/**
 * The view ids the screens look up, by the names they use.
 */
object ViewIds {
    val appBarLayout = R.id.appBarLayout
    val mapContainer = R.id.mapContainer
    val bottomSheetContainer = R.id.bottomSheetContainer
    val bottomSheetContent = R.id.bottomSheetContent
    val nearbyZonesBottomSheetContainer = R.id.nearbyZonesBottomSheetContainer
    val nearbyZonesBottomSheetContent = R.id.nearbyZonesBottomSheetContent
    val cancelSearchButton = R.id.cancelSearchButton
    val searchTitle = R.id.searchTitle
    val searchZonesEditText = R.id.searchZonesEditText
    val searchProgress = R.id.searchProgress
    val searchZoneSuggestions = R.id.searchZoneSuggestions
    val errorState = R.id.errorState
    val noResultsState = R.id.noResultsState
    val noResultsText = R.id.noResultsText
    val retryButton = R.id.retryButton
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
