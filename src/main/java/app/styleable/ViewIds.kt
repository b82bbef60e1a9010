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
    val actionButton = R.id.actionButton
    val amountText = R.id.amountText
    val balanceText = R.id.balanceText
    val cardBackground = R.id.cardBackground
    val cardBalance = R.id.cardBalance
    val cardContainer = R.id.cardContainer
    val cardExpired = R.id.cardExpired
    val cardIcon = R.id.cardIcon
    val cardImage = R.id.cardImage
    val cardName = R.id.cardName
    val cardTitle = R.id.cardTitle
    val collapsingToolbar = R.id.collapsingToolbar
    val confirmButton = R.id.confirmButton
    val counterTitle = R.id.counterTitle
    val counterValue = R.id.counterValue
    val decrementButton = R.id.decrementButton
    val detailsView = R.id.detailsView
    val dots = R.id.dots
    val expiredLabel = R.id.expiredLabel
    val feeView = R.id.feeView
    val headerTitle = R.id.headerTitle
    val incrementButton = R.id.incrementButton
    val loadingButton = R.id.loadingButton
    val merchantOfRecord = R.id.merchantOfRecord
    val numberPicker = R.id.numberPicker
    val offerName = R.id.offerName
    val paymentSelector = R.id.paymentSelector
    val pickerSelection = R.id.pickerSelection
    val pickerTitle = R.id.pickerTitle
    val reloadAmountPicker = R.id.reloadAmountPicker
    val rowButton = R.id.rowButton
    val sensoryBranding = R.id.sensoryBranding
    val statusViews = R.id.statusViews
    val timeView = R.id.timeView
    val toolbarTitle = R.id.toolbarTitle
    val validationCodeButton = R.id.validationCodeButton
    val viewPager = R.id.viewPager
    val walletActionButton = R.id.walletActionButton
    val walletBalance = R.id.walletBalance
    val walletButton = R.id.walletButton
    val walletCard = R.id.walletCard
    val walletName = R.id.walletName
    val walletOffer = R.id.walletOffer
    val walletOfferText = R.id.walletOfferText
    val walletWarning = R.id.walletWarning
    val warningImage = R.id.warningImage
}
