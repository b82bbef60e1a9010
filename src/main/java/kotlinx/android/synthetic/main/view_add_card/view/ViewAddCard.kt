/*
 * Extension properties give typed access to the add-card form's views by id: the toolbar and
 * scroll area, the headings, the card number, expiry, CVV and ZIP fields with their layouts, the
 * nickname, a branding view, a progress circle and the save button. Each getter runs findViewById
 * on its receiver every time it is read. The receiver must therefore be the inflated view_add_card
 * layout or a view containing it, and the view under each id must have the declared type.
 */
package kotlinx.android.synthetic.main.view_add_card.view

import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.visa.SensoryBrandingView
import io.parking.core.ui.widgets.LoadingButton
import com.parkgenius.ParkGenius.R

/**
 * The views of layout view_add_card, by id.
 */
val View.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val View.scrollView: ScrollView
    get() = findViewById(R.id.scrollView)

val View.titleText: TextView
    get() = findViewById(R.id.titleText)

val View.paymentInfoRequiredText: TextView
    get() = findViewById(R.id.paymentInfoRequiredText)

val View.cardName: TextView
    get() = findViewById(R.id.cardName)

val View.cardInputLayout: TextInputLayout
    get() = findViewById(R.id.cardInputLayout)

val View.cardNumberInput: TextInputEditText
    get() = findViewById(R.id.cardNumberInput)

val View.expiryContainer: TextInputLayout
    get() = findViewById(R.id.expiryContainer)

val View.expiryInput: TextInputEditText
    get() = findViewById(R.id.expiryInput)

val View.cvvInputLayout: TextInputLayout
    get() = findViewById(R.id.cvvInputLayout)

val View.cvvInput: TextInputEditText
    get() = findViewById(R.id.cvvInput)

val View.zipInputLayout: TextInputLayout
    get() = findViewById(R.id.zipInputLayout)

val View.zipInput: TextInputEditText
    get() = findViewById(R.id.zipInput)

val View.nicknameEditText: TextInputEditText
    get() = findViewById(R.id.nicknameEditText)

val View.brandingLayout: SensoryBrandingView
    get() = findViewById(R.id.brandingLayout)

val View.loadingCircle: ProgressBar
    get() = findViewById(R.id.loadingCircle)

/**
 * This is a LoadingButton; elsewhere in the app, clicks are taken from its inner button.
 */
val View.saveButton: LoadingButton
    get() = findViewById(R.id.saveButton)
