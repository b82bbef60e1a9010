package app.styleable

import com.parkgenius.ParkGenius.R

/**
 * The view ids the screens look up, by the names they use.
 */
object ViewIds {
    val optionTextView = R.id.optionTextView
    val optionIconView = R.id.optionIconView
}
