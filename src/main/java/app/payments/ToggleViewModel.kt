/*
 * Holds one Boolean SingleLiveEvent that observers of this view model share.
 */
package app.payments

import androidx.lifecycle.ViewModel
import app.ui.dialog.SingleLiveEvent

class ToggleViewModel : ViewModel() {

    val flag = SingleLiveEvent<Boolean>()

}
