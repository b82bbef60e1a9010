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
}
