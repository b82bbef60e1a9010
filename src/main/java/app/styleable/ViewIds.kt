package app.styleable

import com.parkgenius.ParkGenius.R

/**
 * The view ids the screens look up, by the names they use.
 */
object ViewIds {
    val optionTextView = R.id.optionTextView
    val optionIconView = R.id.optionIconView
    val recyclerView = R.id.recyclerView
    val leftImage = R.id.leftImage
    val rightImage = R.id.rightImage
    val sceneRoot = R.id.sceneRoot
    val throbImage = R.id.throbImage
    val upgradeDescription = R.id.upgradeDescription
    val updateButton = R.id.updateButton
}
